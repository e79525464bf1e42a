/*
 * Handles a report generation request. It parses tagged options, builds a Document through
 * ReportTask, and then either serializes the document or renders it to a chosen file format under
 * tag 140. HTML images go under 141, and client reports also get profiler info under 142. For a
 * client-built PDF or XLSX with a post-processing module, the rendered file is passed as a blob
 * parameter to a server script run by executeServerTask, and the script's returned blob replaces
 * the file. The task is closed before the reply is flushed and sent.
 */
package inform.agent.web.reports;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.ServerTask;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.generators.DocxGenerator;
import inform.agent.web.reports.generators.HtmlGenerator;
import inform.agent.web.reports.generators.ODSGenerator;
import inform.agent.web.reports.generators.ODTGenerator;
import inform.agent.web.reports.generators.PdfGenerator;
import inform.agent.web.reports.generators.TxtGenerator;
import inform.agent.web.reports.generators.WebReportGenerator;
import inform.agent.web.reports.generators.XlsxGenerator;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class GenerateReportRequest extends Request
{
  private static final int TAG_MODIFIED_CONSTANTS = 1;
  private static final int TAG_NODE_CONTENT = 2;
  private static final int TAG_GENERATE_FILE = 3;
  private static final int TAG_CLIENT_REPORT = 4;
  private static final int TAG_POSTPROCESSING_MODULE_ID = 5;
  private static final int TAG_POSTPROCESSING_PARAM_SCRIPT_NAME = 6;
  private static final int TAG_RESULT = 1;

  public GenerateReportRequest(RequestHeader rq)
  {
    super(rq, RequestDuration.MIDDLE);
  }

  @Override
  public void execute() throws Throwable
  {
    byte[] modifiedConstantsContent = null;
    byte[] inputParametersContent = null;
    byte[] webReportContent = null;
    boolean generateFile = false;
    // Used only when TAG_GENERATE_FILE is present, and that tag overwrites this value.
    int reportOutputFile = 1;
    
    TaggedReader reader = createRequestContentReader();
    boolean isClientReport = false;
    double postProcessingModuleId = 0;
    String blobParamScriptName = null;
    
    while(reader.next()) {
      switch(reader.getCurrentTag()) {
        case TAG_MODIFIED_CONSTANTS: modifiedConstantsContent = reader.getRaw(); break;
        case TAG_NODE_CONTENT: webReportContent = reader.getRaw(); break;
        case TAG_GENERATE_FILE: generateFile = true; reportOutputFile = reader.getInt(); break;
        case TAG_CLIENT_REPORT: isClientReport = true; break;
        case 153: inputParametersContent = reader.getSubStreamData(); break;
        case TAG_POSTPROCESSING_MODULE_ID: postProcessingModuleId = reader.getDouble(); break;
        case TAG_POSTPROCESSING_PARAM_SCRIPT_NAME: blobParamScriptName = reader.getAnsi(); break;
      }
    }

    double nodeId = getNodeID();
    BasicNode node = (BasicNode)MtdEngine.getValidNode(nodeId);
    
    if(webReportContent == null)
      webReportContent = node.getContent();
    
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(result);

    ReportTask task = new ReportTask(this, node, webReportContent, modifiedConstantsContent, null, isClientReport);
    
    try {
      if(inputParametersContent != null)
        task.getParameters().loadParametersValues(task.getConstants(), new TaggedReader(inputParametersContent), task.getHost());

      Document document = task.generate();

      if(document != null) {
        if(generateFile) {
          ByteArrayOutputStream content = new ByteArrayOutputStream();
          LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(content);
          WebReportGenerator generator = null;
          // Format codes 1 to 7 pick a generator. Any other code leaves it null, and the document
          // is then stored in serialized form as if no file had been requested.
          switch(reportOutputFile) {
            case 1: generator = new HtmlGenerator(document); break;
            case 2: generator = new XlsxGenerator(document, node.getName()); break;
            case 3: generator = new DocxGenerator(document, node.getName()); break;
            case 4: generator = new TxtGenerator(document, node.getName(), "cp1251"); break;
            case 5: generator = new PdfGenerator(document, node.getName()); break;
            case 6: generator = new ODTGenerator(document, node.getName()); break;
            case 7: generator = new ODSGenerator(document, node.getName()); break;
          }
          if(generator == null)
            document.store(out);
          else {
            // Section 3 times rendering. endProfile(0) has no matching beginProfile in this
            // method.
            if(isClientReport)
              document.beginProfile(3);
            generator.generateBody(stream, "cp1251");
            if(isClientReport) {
              document.endProfile(3);
              document.endProfile(0);
            }
            // Closing the stream before the buffer is read ensures all written bytes are in
            // content.
            stream.close();
            // Post-processing runs only for a client report in format 5 or 2, with a non-zero
            // module id and a non-void script name. Every other case sends the rendered file as
            // is.
            if(isClientReport &&
               (reportOutputFile == 5 || reportOutputFile == 2) &&
               postProcessingModuleId != 0 &&
               !Strings.isVoid(blobParamScriptName)) {
              ByteArrayOutputStream paramContent = new ByteArrayOutputStream();
              TaggedWriter out1 = new TaggedWriter(paramContent);
              // The script's parameter stream holds the parameter name under tag 14 and the raw
              // file bytes under tag 10.
              out1.putString(14, blobParamScriptName);
              out1.putRaw(10, content.internalBuffer(), content.size());
              out1.flush();
              byte res[] = executeServerTask(postProcessingModuleId, task, blobParamScriptName, paramContent.toByteArray());
              // A null script result is sent with length 0.
              out.putRaw(140, res, res == null ? 0 : res.length);
            }
            else
              out.putRaw(140, content.internalBuffer(), content.size());
            // Only HTML output carries separate images. The other formats get none.
            if(reportOutputFile == 1)
              for(int i = 0; i <= document.getLastImageId(); ++i)
                out.putRaw(141, document.getImageContent(i));
            if(isClientReport)
              out.putAnsi(142, document.getServerProfilerInfo());
          }
        }
        else
          document.store(out);
      }
    }
    finally {
      task.close();
    }
    
    // Reached only when generation did not throw, so a failure sends no reply from here.
    out.flush();
    
    sendResult(result.internalBuffer(), result.size());
  }
  
  /**
   * Runs a server-side script module inside a Rhino context with a captured database connection.
   * It loads the module and its parameters, builds the top-level scope, runs the script, and calls
   * the onExecute handler by name. It rejects any unsaved table changes, commits, and returns the
   * binary blob of the returned parameter named blobParamScriptName, or null if none matches.
   */
  byte[] executeServerTask(double postProcessingModuleId,
                           ReportTask parentTask,
                           String blobParamScriptName,
                           byte[] inputParametersContent) throws Throwable
  {
    byte[] result = null;
    Context cx = Core.asmoJsContextFactory.enterContext();
    // 200 is Rhino's ES6 language level.
    cx.setLanguageVersion(200);
    AbstractConnectionManager dbManager = null;
    try {
      dbManager = ConnectionManager.capture(getRequestSessionID(), this, "rq:ServerTaskRequest");
      Node nodeInfo = postProcessingModuleId == 0 ? null : MtdEngine.getValidNode(postProcessingModuleId);

      ServerTask node = new ServerTask(ssContext, postProcessingModuleId, this, dbManager, parentTask);
      
      try {
        if(nodeInfo != null)
          node.load();

        if(inputParametersContent != null)
          node.getParameters().loadParametersValues(node.getConstants(), new TaggedReader(inputParametersContent), this);

        node.setParentScope(ScriptableRequest.createTopLevelScope(cx, node, this, dbManager));      
        node.executeScript(cx);

        // A missing or empty handler name is an error, and the message includes the module
        // description when one was loaded.
        if(node.getOnExecute() == null || node.getOnExecute().length() <= 0)
          throw new InformException(String.format("Не назначен обработчик события onExecute%s", (nodeInfo == null ? "" : " для " + nodeInfo.toLogString())));

        ScriptableObject.callMethod(node, node.getOnExecute(), Context.emptyArgs);

        // Changes must be saved by the script itself. Any pending row change aborts the task
        // before commit and lists the distinct datasource ids, for example " в таблицах 5, 7", in
        // HashSet order.
        if(dbManager.hasModifications()) {
          // Обнаружены изменения в таблицах БД. Такое поведение недопустимо для серверного формирователя.
          // Генерация исключения
          StringBuilder message = new StringBuilder("Есть несохраненные модификации в модуле ");
          if(nodeInfo != null)
            message.append(nodeInfo.toLogString());
          Set<Double> dsIds = new HashSet<Double>();
          String delimiter = "";
          for(Row r : dbManager.getModifiedRows())
            dsIds.add(r.getTableDescriptor().getNodeId());
          
          if(dsIds.size() > 1)
            message.append(" в таблицах ");
          else
            message.append(" в таблице ");
          for(Double dsId : dsIds) {
            message.append(String.format("%s%s", delimiter, NumberConverter.doubleToString(dsId)));
            delimiter = ", ";
          }
          
          throw new InformException(message.toString());
        }

        dbManager.commit();
        
        // Takes the first parameter whose name matches and that is marked as a return value. If
        // none matches, result stays null.
        for(Parameter p : node.getParameters().values())
          if(p.getName().equals(blobParamScriptName) && p.returnValue()) {
            result = p.getBinaryBlob();
            break;
          }
      }
      finally {
        node.close();
      }
    }
    catch(Throwable ex) {
      throw ex;
    }
    finally {
      // Each cleanup step has its own try, so a failed release still lets Context.exit run, and
      // cleanup errors are logged rather than thrown.
      try {
        if (dbManager != null)
          dbManager.release();
      }
      catch(Throwable ex) {
        Core.logger.error(null, ex);
      }
      try {
        // Pairs with enterContext above. It must run on every path, or the thread stays bound to
        // the context.
        Context.exit();
      }
      catch(Throwable ex) {
        Core.logger.error(null, ex);
      }
    }
    
    return result;
  }  
}
