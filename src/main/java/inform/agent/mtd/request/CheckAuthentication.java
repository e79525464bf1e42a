/*
 * Runs the agent side of a challenge-response login. execute looks up the user by name, refuses
 * unknown and blocked users, and sends the stored salt and a fresh one-time key. It then switches
 * to chunked input, where processInputChunk compares the client's hash with H2 computed from the
 * stored hash and that key. Only if that succeeds does execute reply with the user's role. The
 * fields carry userNode, key and salt from execute into processInputChunk, so they must be set
 * before chunked input begins.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ActiveDirectory;
import inform.agent.LogContext;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.Security;
import inform.agent.mtd.nodes.UserNode;

/**
 * A request from clients to perform authentication using a challenge-response scheme.
 *
 */
/*
 *  challenge-response
 *  -----------------
 *  Client                         Agent
 *  ------                         -----
 *                      <-- Salt + DisposibleKey
 *  H2(Salt,UN,Pass) -->
 *                      <-- ok/failed
 */
public class CheckAuthentication extends Request {

  public CheckAuthentication(RequestHeader rq) {
    super(rq, RequestDuration.NORMAL);
  }

  @Override
  public void execute() throws Throwable {
    // сообщение вида:
    // [UserName]
    // [DomainName]
    TaggedReader in = createRequestContentReader();

    String userName = "";
    String domain = "";

    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 20:
          userName = in.getAnsi();
          break;
        case 41:
          domain = in.getAnsi();
          break;
        default:
      }
    }

    this.userNode = MtdEngine.getUserNodeByName(userName);

    if (userNode == null) {
      throw new InformException("Неверное имя пользователя " + "или неправильный пароль");
    }

    boolean activeDirectoryAuthorization = userNode.isActiveDirectoryAuthorization();

    // For these users the node is looked up again, and the block check uses the new node.
    if (activeDirectoryAuthorization) {
      this.userNode = MtdEngine.getAcitiveDirectoryUserNodes(userName);
    }

    LogContext.Builder blockCause = new LogContext.Builder();
    if (userNode.isAccountBlocked(blockCause)) {
      throw new InformException("Пользователь заблокирован");
    }

    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(chunk);

    if (activeDirectoryAuthorization) {
      // These users are refused only after the block check.
      throw new InformException("Аутентификация AD не поддерживается");
    } else {
      // The user's scheme fixes the key and salt type, and the hash length checked later.
      if (userNode.isSha256()) {
        disposibleKey = Security.sha256GenerateSalt();
        salt = userNode.getSha256Salt();
      } else {
        disposibleKey = Security.generateSalt();
        salt = userNode.getSecuritySalt(); 
      }
    }

    out.putRaw(22, salt);
    out.putRaw(24, disposibleKey);
    out.flush();

    sendChunk(chunk.internalBuffer(), chunk.size());

    setChunkedInput();
    // The role reply below is sent only if the chunked exchange returns without an exception.
    processChunkedInput();

    // The same buffer and writer are reused for the final reply.
    chunk.reset();
    out.reset(chunk);

    out.putInt32(38, userNode.getRole().toInt());
    out.flush();

    sendResult(null, 0, chunk.internalBuffer(), chunk.size());
  }

  @Override
  protected void processInputChunk(byte[] chunk) throws Exception {
    // Empty or null chunks are skipped and leave the exchange open.
    if ((chunk == null) || (chunk.length == 0)) {
      return;
    }

    TaggedReader in = new TaggedReader(chunk);

    // With no activeDirectory set, the chunk must hold a tag 21 hash.
    if (activeDirectory == null) {
      byte[] calcHash;
      // A first tag of 32 bytes must be tag 21 of 32 bytes; any other size must be tag 21 of 16
      // bytes.
      if ((in.next()) && (in.getCurrentTagSize() == 32)) {
        in.checkCurrentTag(21, 32);
      } else {
        in.checkCurrentTag(21, 16);
      }

      byte[] clientHash = in.getRaw();
      if (userNode.isSha256()) {
        byte[] userHash = userNode.getSha256Hash();
        calcHash = Security.sha256CalculateH2(userHash, disposibleKey);

      } else {
        byte[] userHash = userNode.getSecurityHash();
        calcHash = Security.calculateH2(userHash, disposibleKey);
      }

      // A wrong hash gets the same message as an unknown user name.
      if (!Security.isHashEquals(calcHash, clientHash)) {
          throw new InformException("Неверное имя пользователя " + "или неправильный пароль");
      }

      // Ends chunked input so execute can continue to the role reply.
      endInputChunk();
    } else {
      while (in.next()) {
        switch (in.getCurrentTag()) {
          // Each tag 45 token goes through activeDirectory, and non-empty output goes back as tag
          // 45; tag 47 fails the login.
          case 45:
            byte[] data = in.getRaw();
            data = activeDirectory.process(data);
            if (data.length != 0) {
              ByteArrayOutputStream res = new ByteArrayOutputStream();
              TaggedWriter out = new TaggedWriter(res);
              out.putRaw(45, data);
              out.flush();

              sendChunk(res.internalBuffer(), res.size());
            }
            break;
          case 47:
            throw new InformException("Неверное имя пользователя " + "или неправильный пароль");
          default:
        }
      }
    }
  }

  /**
   * Set in execute and read in processInputChunk.
   */
  private UserNode userNode = null;

  private ActiveDirectory activeDirectory = null;

  /**
   * Fresh per request; the client's hash is checked against it.
   */
  private byte[] disposibleKey;

  private byte[] salt;
}
