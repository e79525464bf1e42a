/*
 * Saves the content of a database connection node. When that content names a connection from the
 * configuration file, the client must prove it knows that configuration's password before the
 * save. execute reads the request tags and rebuilds the content block. If no configuration name is
 * given, it saves the raw request content. If the request and the stored content both carry the
 * verified flag for the same name, it also saves directly. Otherwise it sends a disposable key and
 * a salt to the client and switches to chunked input. processInputChunk then checks the client's
 * hash against H2 of the stored H1 and the key, and saves the rebuilt block. The fields carry this
 * state between the two methods, so processInputChunk relies on execute having filled them.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.DBConf;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.Security;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;

//  Сохранение содержимого узла типа БД с подключением из файла конфигурации
public class SetDBContentWithDBConf extends Request
  {
  public SetDBContentWithDBConf(RequestHeader rq)
    {
    super(rq, RequestDuration.COMPLEX);
    }

  /**
   * Tags of the password challenge: the key and salt go to the client under tags 1 and 2, and the
   * client's hash returns under tag 3.
   */
  private static final int TAG_DBCONTENT_CONF_DISPOSIBLE_KEY = 1;
  private static final int TAG_DBCONTENT_CONF_SALT = 2;
  private static final int TAG_DBCONTENT_CONF_HASH = 3;

  /**
   * Set by execute and read later by processInputChunk; the hash field holds H1 and never leaves
   * the server.
   */
  long contentStamp;
  byte[] verifiedContent;
  byte[] salt;
  byte[] hash;
  byte[] disposibleKey;

@Override
public void execute() throws Throwable
	{
    // поиск узла
    double nodeId = getNodeID();
    Node node = MtdEngine.getNode(nodeId);

    // A missing node and a node that is not a DatabaseNode both lead to the same error call.
    if( node == null )
      MtdEngine.throwDetailError("Не найден узел подключения", nodeId);

    if( !(node instanceof DatabaseNode) )
      MtdEngine.throwDetailError("Не найден узел подключения", nodeId);

    // проверка доступа
    checkAccess(node, AccessMask.WRITE);
    // захват барьера
    node.lockBarrier(getSessionID());
    
    // содержимое, которое будет помещено в БД
    ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
    TaggedWriter conttentWriter = new TaggedWriter(contentStream);
    TaggedReader in = createRequestContentReader();
    
    String confName = null;
    boolean verified = false;
    contentStamp = 0;

		// Tag 17 (the configuration name) is kept in the rebuilt block, while tags 18 (the
		// verified flag) and 19 (the stamp) are removed from it; all other tags are copied
		// unchanged.
		while( in.next() ) {
      switch (in.getCurrentTag()) {
        case 17:
          confName = in.getString();
          conttentWriter.putString(17, confName);
          break;
        case 18:
          verified = true; break;
        case 19:
          contentStamp = in.getLong(); break;
        default:
          in.transferTag(conttentWriter);
        }
      }
    
    // Если указано подключение из файла настроект, 
    // проверим что было раньше
    if( Strings.isVoid(confName) ) {
      // Не указывает подключение
      // помещаем данные как есть
      MtdEngine.setNodeContent(getSSContext(), this, getNodeID(), contentStamp, getRequestContent(), null, getUserID(), getSessionID(), security());
      // With no configuration name, the request content is stored exactly as received, including
      // any tag 18 or 19 it holds.
      sendResult();
      return;
      }
    
    // ищем в базе предыдущее состояние
    idle();
		in = new TaggedReader(MtdEngine.getNodeContent(nodeId));
    
    // Reads the content stored now for the node to get its configuration name and verified flag.
    String dbConfName = null;
    boolean dbVerified = false;
    while( in.next() )
      switch( in.getCurrentTag() ) {
        case 17:
          dbConfName = in.getString(); break;
        case 18:
          dbVerified = true; break;
        }
    
    // проверяем, что подключение никуда не изменилось в обоих местах
    if( !dbVerified ) verified = false;
    // A direct save needs the verified flag in both the request and the stored content, and the
    // same name in both. For example, stored A verified and requested A verified saves at once,
    // but requested B falls through to the password challenge.
    if( !Strings.equals(confName, dbConfName) ) verified = false;
    
    if( verified ) {
      // записываем содержимое из запроса
      MtdEngine.setNodeContent(getSSContext(), this, getNodeID(), contentStamp, getRequestContent(), null, getUserID(), getSessionID(), security());
      sendResult();
      return;
      }
    
    // проверяем основание сохранения по паролю
    idle();
    // Loads the named configuration for its password; H1 uses the upper-cased name, so the letter
    // case of the name does not change the hash.
    DBConf conf = new inform.agent.DBConf(confName);
    idle();
    // генерация одноразового ключа и ключа сессии
    disposibleKey = Security.generateSalt();
    salt = Security.generateSalt();
    // вычисление контрольной суммы K1
    hash = Security.calculateH1(confName.toUpperCase(), conf.password, salt);

    // The challenge holds only the disposable key and the salt.
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(result);
    out.putRaw(TAG_DBCONTENT_CONF_DISPOSIBLE_KEY, disposibleKey);
    out.putRaw(TAG_DBCONTENT_CONF_SALT, salt);
    out.flush();

    // добавляем тег "проверено" к блоку содержимого
    idle();
    // Appends the verified flag to the rebuilt block, so that after a correct password a later
    // save with the same name can skip the challenge.
    conttentWriter.putEmpty(18);
    conttentWriter.flush();
    verifiedContent = contentStream.toByteArray();
    
    // отправляем временные данные на клиент
    idle();
    // Chunked input must be enabled before the challenge is sent; processChunkedInput then passes
    // the client's reply to processInputChunk.
    setChunkedInput();
    sendChunk(result.internalBuffer(), result.size());
    idle();
    processChunkedInput();
		}

  @Override
  protected void processInputChunk(byte[] chunk) throws Throwable
    {
    // Only tag 3 is handled; if the reply has no tag 3, nothing is saved and no result is sent.
    TaggedReader in = new TaggedReader(chunk);
    while( in.next() )
      switch( in.getCurrentTag() ) {
        case TAG_DBCONTENT_CONF_HASH:
					byte[] clientHash = in.getRaw();
          // вычисляем хэш
					byte[] calcHash = Security.calculateH2(hash, disposibleKey);
          
          // A wrong hash throws, and nothing is written.
          if( !Security.isHashEquals(calcHash, clientHash) )
            throw new InformException("Неправильный пароль");
          
          // записываем содержимое из запроса
          MtdEngine.setNodeContent(getSSContext(), this, getNodeID(), contentStamp, verifiedContent, null, getUserID(), getSessionID(), security());
          sendResult();
          break;
        }
    }

}
