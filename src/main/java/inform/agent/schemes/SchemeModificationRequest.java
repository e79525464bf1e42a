/*
 * Applies a client's stream of tagged modification commands to one scheme, then tries to save it
 * and sends back a tagged result. The scheme is found either by node or by a table/record/field
 * location read from the request, and its revision is bumped. The command loop then runs under an
 * acquire/release pair. Commands outside a transaction are each locked, checked and run on their
 * own. Commands between start and end markers are buffered and then locked, checked and run as a
 * group. Added objects whose command or group is rejected are marked deleted, and the previous
 * keep settings come back if the save fails.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.VersionInfo;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;

public class SchemeModificationRequest extends Request
{
  /**
   * NOT_IN_TRANSACTION runs commands one at a time; a start command switches to
   * FORMING_TRANSACTION, which buffers commands; an end command switches to IN_TRANSACTION, which
   * runs the buffer and returns to NOT_IN_TRANSACTION.
   */
  private enum State
  {
    NOT_IN_TRANSACTION, FORMING_TRANSACTION, IN_TRANSACTION, END
  }

  public SchemeModificationRequest(RequestHeader rq)
  {
    super(rq, RequestDuration.COMPLEX);
  }

  @Override
  public void execute() throws Throwable
  {
    if (Ini.ReadonlyMode)
    {
      sendError("Агент запущен в режиме только для чтения!", "");
      return;
    }

    boolean ClientShapesOrdered = false;

    if (rq != null && rq.client != null)
    {
      VersionInfo VInfo = rq.client.getVersion();
      // A client with a null version, or a version number below 0x050000CCL, is refused.
      ClientShapesOrdered = (VInfo != null) && (VInfo.toNumber() >= 0x050000CCL);
    }

    if (!ClientShapesOrdered)
    {
      sendError("Для модификации схемы необходимо обновить версию клиента", "");
      return;
    }

    // For a node request in library mode, execute returns without sending any result or error.
    if (getNodeID() > 0 && Ini.libraryMode)
    {
      return;
    }

    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
    TaggedWriter resultWriter = new TaggedWriter(resultStream);

    Scheme scheme = null;

    // Released in the outer finally, so the connection manager is freed on every path, including
    // exceptions.
    ConnectionManager dbMgr = new ConnectionManager(null, "rq:SchemeModificationRequest");

    try
    {
      boolean saved = false;
      try
      {
        SchemeKeepSettings NewKeepSettings = null;

        TaggedReader reqReader = createRequestContentReader();

        if (getNodeID() > 0)
        {
          scheme = SchemesManager.getScheme (MtdEngine.getValidNode(getNodeID()).getRealNode(), dbMgr.getSSHost(), null);
        }
        else
        {
          // The 20-byte location under tag 1 holds two little-endian doubles at offsets 0 and 8
          // (table and record IDs) and an int at offset 16 (field ID).
          byte[] locationData = new byte[20];
          reqReader.get(1, locationData, locationData.length);

          double tableID = LittleEndian.getDouble(locationData, 0);
          double recordID = LittleEndian.getDouble(locationData, 8);
          int fieldID = LittleEndian.getInt(locationData, 16);
          int dateFieldID = 0;

          // An optional tag 0x31 substream carries new keep settings; its scheme date becomes
          // dateFieldID, otherwise dateFieldID stays 0.
          if (reqReader.getNextTag() == 0x31)
          {
            NewKeepSettings = new SchemeKeepSettings (reqReader.getSubStreamReader());
            if (NewKeepSettings != null)
              dateFieldID = NewKeepSettings.getSchemeDate();
          }

          scheme = SchemesManager.getScheme (null, dbMgr, tableID, recordID, fieldID, dateFieldID, NewKeepSettings);
        }

        // The current settings are kept as the old ones so the outer finally can restore them if
        // saving fails; the node path always sets null here because it never reads new settings.
        scheme.setKeepSettingsOld (scheme.getKeepSettings());

        if (NewKeepSettings != null)
          scheme.setKeepSettings(NewKeepSettings);
        else
          scheme.setKeepSettings(null);

        int clientRevision = reqReader.getInt(11);
        // getAndIncrement bumps the scheme's shared counter; for example, revision 7 gives old 7
        // and new 8, and 8 is written under tag 11.
        int schemeOldRevision = scheme.getRevision().getAndIncrement();
        int schemeNewRevision = schemeOldRevision + 1;
        resultWriter.putInt32(11, schemeNewRevision);

        if (scheme.getKeepSettings() != null)
          scheme.saveKeepSettings (resultWriter);

        Core.logger.debug("Modifying scheme {} -> {}, client revision {}",
            schemeOldRevision, schemeNewRevision, clientRevision);

        // Paired with releaseFromModification in the finally below, which runs even when a command
        // throws.
        scheme.acquireForModification();

        try
        {
          LinkedList<ModificationCommand> modifications = new LinkedList<>();
          State state = State.NOT_IN_TRANSACTION;

          // Each state advances the tag itself, and a zero tag ends the loop. After an end command
          // the tag is not advanced, so the same tag is read again in IN_TRANSACTION and there
          // only triggers the buffered batch.
          int tag = reqReader.getNextTag();
          while (tag != 0)
          {
            ModificationCommand cmd = ModificationCommand.createCommand(tag);

            switch (state)
            {
              case NOT_IN_TRANSACTION:
              {
                if (cmd instanceof StartTransactionCommand)
                {
                  cmd.log();
                  state = State.FORMING_TRANSACTION;
                  tag = reqReader.getNextTag();
                }
                else
                {
                  cmd.setSubjectDescriptor(SchemeObject.readDescriptor(reqReader, scheme));
                  cmd.log("Read");

                  // AddNewObj is true only when the added ID is not yet in the scheme; if the
                  // command is then not applied, the object found under that ID is marked deleted
                  // in the finally.
                  boolean AddNewObj = false;
                  boolean CommandAllowed = false;
                  double AddObjID = 0;

                  if (cmd instanceof AddObjectCommand)
                  {
                    SchemeObject so = cmd.getSubjectDescriptor();
                    if (so != null)
                    {
                      AddObjID = so.getID();
                      AddNewObj = scheme.getObjectSilent(AddObjID) == null;
                    }
                  }

                  try
                  {
                    // Each unlock runs in a finally, and unlock errors are logged rather than
                    // thrown so they cannot replace the command's own outcome.
                    cmd.lockObject(scheme, getHostID());

                    try
                    {
                      if (executeCommand(scheme, schemeNewRevision, cmd, resultWriter))
                      {
                        if (!(cmd instanceof StartTransactionCommand) &&
                            !(cmd instanceof EndTransactionCommand) &&
                            (cmd.getLockedObject() != null))
                        {
                          // Tag 100 carries the ID of each applied object; only this path sets
                          // CommandAllowed.
                          resultWriter.putDouble(100, cmd.getLockedObject().getID());
                          CommandAllowed = true;
                        }
                      }
                    }
                    finally
                    {
                      try
                      {
                        cmd.unlockObject(scheme, getHostID());
                      }
                      catch (Throwable ex)
                      {
                        Core.logger.error(null, ex);
                      }
                    }
                  }
                  finally
                  {
                    if (AddNewObj && !CommandAllowed)
                    {
                      SchemeObject so = scheme.getObjectSilent(AddObjID);
                      if (so != null)
                        so.setDeleted(true);
                    }
                  }

                  tag = reqReader.getNextTag();
                }
              } break;
              case FORMING_TRANSACTION:
              {
                if (cmd instanceof EndTransactionCommand)
                {
                  cmd.log();
                  state = State.IN_TRANSACTION;
                }
                else
                {
                  cmd.setSubjectDescriptor(SchemeObject.readDescriptor(reqReader, scheme));
                  cmd.log("Read");
                  modifications.add(cmd);
                  tag = reqReader.getNextTag();
                  // Input that ends before the end marker raises an exception; the outer finally
                  // blocks still release the scheme and restore the keep settings.
                  if (tag == 0)
                    throw new InformException("Незавершенная транзакция");
                }
              } break;
              case IN_TRANSACTION:
              {
                boolean TransactionAllowed = false;
                // Gathered before anything runs: the IDs of added objects not yet present, which
                // are marked deleted if the group is rejected.
                ArrayList<Double> DbIds = new ArrayList<>();

                for (ModificationCommand c : modifications)
                {
                  if (c instanceof AddObjectCommand)
                  {
                    SchemeObject so = c.getSubjectDescriptor();

                    if (so != null && scheme.getObjectSilent(so.getID()) == null)
                      DbIds.add(so.getID());
                  }
                }

                try
                {
                  // All-or-nothing: every command is locked, then every command is checked, and
                  // the first refusal stops the checks so nothing in the batch runs.
                  lockObjects(scheme, modifications);

                  try
                  {
                    boolean allModificationsAllowed = true;

                    for (ModificationCommand c : modifications)
                    {
                      allModificationsAllowed = allModificationsAllowed && c.isModificationAllowed (scheme);

                      if (!allModificationsAllowed)
                      {
                        c.log("Transaction rollback due to");
                        break;
                      }
                    }

                    if (allModificationsAllowed)
                    {
                      for (ModificationCommand c : modifications)
                      {
                        if (executeCommand(scheme, schemeNewRevision, c, resultWriter))
                        {
                          if (!(c instanceof StartTransactionCommand) &&
                              !(c instanceof EndTransactionCommand) &&
                              (c.getLockedObject() != null))
                          {
                            resultWriter.putDouble (100, c.getLockedObject().getID());
                          }
                        }
                      }

                      // Set once the upfront checks pass; a later executeCommand returning false
                      // does not clear it.
                      TransactionAllowed = true;
                    }
                  }
                  finally
                  {
                    try
                    {
                      unlockObjects(scheme, modifications);
                      modifications.clear();
                    }
                    catch (Throwable ex)
                    {
                      Core.logger.error(null, ex);
                    }
                  }

                  // Moves past the end-transaction tag only after the batch has been handled.
                  tag = reqReader.getNextTag();
                  state = State.NOT_IN_TRANSACTION;
                }
                finally
                {
                  // Also runs when locking or execution throws, so new objects from a failed group
                  // are marked deleted.
                  if (!TransactionAllowed)
                  {
                    for (int i = 0; i < DbIds.size(); i++)
                    {
                      SchemeObject so = scheme.getObjectSilent(DbIds.get(i));

                      if (so != null)
                        so.setDeleted(true);
                    }
                  }
                }
              } break;
            }
          }
        }
        finally
        {
          // These flags are reset after every modification attempt, including failed ones.
          scheme.Parsed = false;
          scheme.BoundsCalculated = false;
          scheme.Sorted = false;

          try
          {
            scheme.releaseFromModification();

            // освобождение ссылки на читатель запроса
            reqReader = null;
          }
          catch (Throwable ex)
          {
            Core.logger.error(null, ex);
          }
        }

        // Reached only when the command loop finished without an exception.
        saved = SchemesManager.trySaveScheme (null, dbMgr, this, scheme);
      }
      finally
      {
        // A successful save makes the new settings the baseline; otherwise the settings from
        // before the request are restored.
        if (scheme != null)
        {
          if (saved)
            scheme.setKeepSettingsOld(scheme.getKeepSettings());
          else
            scheme.setKeepSettings (scheme.getKeepSettingsOld());
        }
      }
    }
    finally
    {
      dbMgr.release();
    }

    // The result is sent only after normal completion; exceptions propagate out of execute to the
    // caller.
    resultWriter.flush();
    sendResult(resultStream.internalBuffer(), resultStream.size());

    scheme.logObjects();
  }

  /**
   * Returns true only when the command passed its check and ran. An InformException is logged and
   * gives false; other exceptions propagate.
   */
  private boolean executeCommand(Scheme scheme, int schemeNewRevision, ModificationCommand cmd, TaggedWriter result) throws InterruptedException
  {
    try
    {
      cmd.setSessionSchemeRevision(schemeNewRevision);
      if (cmd.isModificationAllowed(scheme))
      {
        cmd.log("Executing");
        cmd.run(scheme, this);
        return true;
      }
      else
      {
        cmd.log("Not allowed");
        return false;
      }
    }
    catch (InformException ex)
    {
      Core.logger.error(null, ex);
      final StringWriter writer = new StringWriter();
      ex.printStackTrace(new PrintWriter(writer));
      // The debug entry joins the message and the full stack trace into one text.
      StringBuilder bldr = new StringBuilder(ex.getMessage());
      bldr.append("Stack trace:\n");
      bldr.append(writer.toString());
      Core.logger.debug("Modification command error {}", bldr.toString(), ex);
    }
    return false;
  }

  /**
   * On interruption or a NoSuchObjectException, locks already taken are released before the
   * exception is rethrown.
   */
  private void lockObjects(Scheme scheme, LinkedList<ModificationCommand> modifications) throws InterruptedException, NoSuchObjectException
  {
    // On failure, unlockObjects is called for every command in the list, not only those already
    // locked.
    try
    {
      for (ModificationCommand cmd : modifications)
      {
        cmd.lockObject(scheme, getHostID());
      }
    }
    catch (InterruptedException | NoSuchObjectException ex)
    {
      try {unlockObjects(scheme, modifications);} catch (Throwable e) {Core.logger.error(null, e);}
      throw ex;
    }
  }

  private void unlockObjects(Scheme scheme, LinkedList<ModificationCommand> modifications)
  {
    // There is no catch here, so an exception stops the remaining unlocks; both callers catch and
    // log it.
    for (ModificationCommand cmd : modifications)
    {
      cmd.unlockObject(scheme, getHostID());
    }
  }
}
