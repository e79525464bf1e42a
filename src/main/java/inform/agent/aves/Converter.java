package inform.agent.aves;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.schemes.DiagramTable;
import inform.agent.schemes.DrawioReader;
import inform.agent.schemes.DxfWriter;
import inform.agent.schemes.ExcelParser;
import inform.agent.schemes.MifWriter;
import inform.agent.schemes.OdgReader;
import inform.agent.schemes.OdgWriter;
import inform.agent.schemes.PdfWriter;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemeKeepSettings;
import inform.agent.schemes.SchemesManager;
import inform.agent.schemes.SvgWriter;
import inform.agent.schemes.VisioOldFormatsConverter;
import inform.agent.schemes.VsdxReader;
import inform.agent.schemes.VsdxWriter;
import inform.agent.srv.ExternalConverter;
import inform.agent.srv.ProxyConverterService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

/**
 * Runs conversions in the background and tracks each by an integer request ID. Callers poll the
 * state, progress and result by that ID, then free it with removeLocalRequest.
 */
public class Converter {

    /**
     * IDs come from incrementAndGet, so the first is 1. The -1 returned by the lookup methods can
     * never clash with a real ID.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();
    
    /**
     * Holds every request until removeLocalRequest drops it. Finished requests stay here, so their
     * results and errors can still be read.
     */
    private static final ConcurrentHashMap<Integer, LocalRequest> requests
        = new ConcurrentHashMap<>();

    // Загрузка файла
    private static byte[] loadFile(String fileName) throws Exception {

        File file = new File(fileName);
        // Reads the whole file into memory. A missing or unreadable file throws, and the async
        // callers record it as the request error.
        byte[] content = Files.readAllBytes(file.toPath());

        return content;
    }

    // Метод для выполнения импорта файлов формата vsdx синхронно
    // fileName - путь к файлу vsdx
    public static byte[] vsdxToAves(
            String fileName
    ) throws Exception {
        Core.logger.info("start convert vsdx: " + fileName);
        byte[] content = loadFile(fileName);
        VsdxReader converter = new VsdxReader();
        
        return converter.importVsdx(content);
    }
    
    // Метод для выполнения импорта файлов формата vssx синхронно
    // fileName - путь к файлу vssx
    public static byte[] vssxToAves(
            String fileName
    ) throws Exception {
        Core.logger.info("start convert vssx: " + fileName);
        byte[] content = loadFile(fileName);
        VsdxReader converter = new VsdxReader();
        
        return converter.importVssx(content);
    }
    
    // Конвертация в формат vsdx
    private static byte[] convertAvesToVDX(byte[] avesContent) throws Exception {
        // Uses its own ConnectionManager, released in finally even when writing fails.
        ConnectionManager connectionManager = new ConnectionManager(null, "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
            Scheme scheme;
            // Builds the scheme from the raw content with page 0.0 and no keep settings.
            scheme = scheme = SchemesManager.getScheme(0.0, avesContent, connectionManager.getSSHost(), null);
            VsdxWriter vsdxWriter = new VsdxWriter(scheme);
            vsdxWriter.setStateHost(connectionManager.getSSHost()); 
            vsdxWriter.saveToStream(connectionManager, out);
        } finally {
            connectionManager.release();
        }
        return out.toByteArray();
    }
    
    // Экспорт схемы, описанной в потоке тегов, в запрошенный формат
    // Вернёт бинарное содержимое экспортируемого файла, либо null
    private static byte[] exportScheme(
            ConnectionManager dbMgr,
            TaggedReader reader,
            ServerSideHost host
    ) throws InformException, IOException, TaggedReaderException, Exception {
        Scheme scheme = null;
        byte[] content = null;
        // An empty stream gives null, not an error.
        if(!reader.next()) return null;
        if(reader.getCurrentTag() == 103) {
            reader.takeNextTag();
            content = reader.getRaw();
            // Empty or absent scheme content gives null.
            if(content == null || content.length == 0) return null;
            SchemeKeepSettings keepSettings = null;
            if(reader.getNextTag() == 49) {
                keepSettings = new SchemeKeepSettings(reader.getSubStreamReader());
                reader.takeNextTag();
            }
            scheme = SchemesManager.getScheme(
                0.0,
                content,
                dbMgr.getSSHost(),
                keepSettings
            );
        }
        // Without format tag 102 at this position, the result is null.
        if(reader.getCurrentTag() != 102) return null;
        int ext = reader.getInt();
        if(reader.getNextTag() == 106) {
            scheme.setExportPageId(reader.getDouble());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Format codes: 1 DXF, 2 SVG, 3 PDF, 4 MIF, 5 VSDX, 8 SVG compressed with gzip, and 13 to
        // 15 ODG. Any other code throws InformException.
        switch(ext){
            case 1:
                DxfWriter dxfWriter = new DxfWriter(scheme);
                dxfWriter.setStateHost(host);
                dxfWriter.saveToStream(dbMgr, out);
                break;
            case 2:
                SvgWriter svgWriter = new SvgWriter(scheme);
                svgWriter.setStateHost(host);
                svgWriter.saveToStream(dbMgr, out);
                break;
            case 3:
                PdfWriter pdfWriter = new PdfWriter(scheme);
                pdfWriter.setStateHost(host);
                pdfWriter.saveToStream(dbMgr, out);
                break;
            case 4:
                MifWriter mifWriter = new MifWriter(scheme);
                mifWriter.setStateHost(host);
                mifWriter.saveToStream(dbMgr, out);
                break;
            case 5:
                VsdxWriter vsdxWriter = new VsdxWriter(scheme);
                vsdxWriter.setStateHost(host);
                vsdxWriter.saveToStream(dbMgr, out);
                break;
            case 8:
                SvgWriter svgzWriter = new SvgWriter(scheme);
                svgzWriter.setStateHost(host);
                // Output passes through GZIPOutputStream, so the bytes come out gzip-framed SVG.
                svgzWriter.saveToStream(dbMgr, new GZIPOutputStream(out));
                break;
            case 13:
            case 14:
            case 15:
                OdgWriter odfWriter = new OdgWriter(scheme);
                odfWriter.setStateHost(host);
                // For ODG, the third argument is true only for code 15. Codes 13 and 14 write the
                // same way.
                odfWriter.saveToStream(dbMgr, out, ext == 15);
                break;
            default:
                throw new InformException("Неизвестный формат(" + ext + ") для импорта схемы");
        }
        return out.toByteArray();
    }
    
    
    // Метод синхронного экспорта схемы из переданного содержимого
    // Возвращает: вернёт бинарное содержимое экспортируемого файла, либо null
    public static byte[] contentToExport(byte[] content
    ) throws Exception  {
        // Synchronous counterpart of startContentToExport, with the same tag layout and no state
        // host.
        TaggedReader reader = new TaggedReader(new ByteArrayInputStream(content));
        ConnectionManager dbMgr = new ConnectionManager(null, "");
        try {
            return exportScheme(dbMgr, reader, null);
        } finally {
            dbMgr.release();
        }
    }

    
    // Метод для запуска экспорта схемы асинхронно
    // Вход - содержимое с описанием схемы и формата экспорта
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startContentToExport(byte[] content){
        // This path builds the request by hand instead of using startLocalImportRequest. It passes
        // requestState to exportScheme as the writers' state host.
        LocalRequestState requestState = new LocalRequestState();
        CompletableFuture<Void> requestTask = new CompletableFuture<Void>();
        LocalRequest request = new LocalRequest(requestTask, requestState);
        int requestID = requestCounter.incrementAndGet();
        requests.put(requestID, request);
        
        
        CompletableFuture.runAsync(() -> {
            requestState.setState(LocalRequestState.ProcessState.EXECUTE);
            ConnectionManager dbMgr = new ConnectionManager(null, "");
            try {
                requestState.setState(LocalRequestState.ProcessState.EXECUTE);
                TaggedReader reader = new TaggedReader(new ByteArrayInputStream(content));
                
                byte[] res = exportScheme(dbMgr, reader, requestState);
                request.setResultRequest(res);
            } catch(UnsatisfiedLinkError err) {
                informRequestLinkError(request, err);
            } catch(Exception ex) {
                informRequestException(request, ex, "Ошибка экспорта");
            } catch(Throwable thr) {
                informRequestUnpredictableError(request, thr);
            } finally {
                // requestTask is completed before the connection is released. A waiter may
                // therefore resume while release is still running.
                requestTask.complete(null);
                dbMgr.release();
            }
        });
        return requestID;
    }

    // Метод для запуска импорта файлов формата wmf, emf асинхронно
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startWmfToAves(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла wmf/emf: " + fileName,
            "Ошибка импорта из файла wmf/emf",            
            request -> {
                byte[] content = loadFile(fileName);
                VsdxReader converter = new VsdxReader();
                converter.setStateHost(request.getRequestState());
                byte[] result = converter.importWmf(content);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта wmf/emf из буфера обмена асинхронно
    public static int startWmfToAves(byte[] content){
        return startLocalImportRequest(
            "Старт импорта wmf/emf из буфера обмена",
            "Ошибка импорта wmf/emf из буфера обмена",
            request -> {
                VsdxReader converter = new VsdxReader();
                converter.setStateHost(request.getRequestState());
                byte[] result = converter.importWmf(content);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата vsdx асинхронно
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startVsdxToAves(
        String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла vsdx: " + fileName,
            "Ошибка импорта из файла vsdx",
            request -> {
                byte[] content = loadFile(fileName);
                VsdxReader converter = new VsdxReader();
                converter.setStateHost(request.getRequestState());
                byte[] result = converter.importVsdx(content);
                request.setResultRequest(result);             
            }
        );
    }
    
    // Метод для запуска импорта файлов формата excel асинхронно
    // Функция превращает файл excel в DiagramTable
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startExcelToDiagramTable(
        String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла excel " + fileName,
            "Ошибка импорта из файла excel" + fileName,
            request -> {
                byte[] content = loadFile(fileName);
                ExcelParser converter = new ExcelParser();
                DiagramTable DT = converter.convertToDiagramTable(content);
                // The result is the DiagramTable serialized to a blob, not scheme content.
                byte[] contentToSend = DiagramTable.diagramTableToBlob(DT);
                request.setResultRequest(contentToSend);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата odg/otg асинхронно
    // Функция получает формат OpenOffice Draw и превращает в avesDraw
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startOdgToAves(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла odg/otg: " + fileName,
            "Ошибка импорта из файла odg/otg",
            request -> {
                byte[] content = loadFile(fileName);
                OdgReader converter = new OdgReader();

                converter.setStateHost(request.getRequestState());
                // false selects the odg/otg path, and true in startFodgToAves selects fodg.
                byte[] result = converter.importOdg(content, false);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата fodg асинхронно
    // Функция получает формат OpenOffice Draw и превращает в avesDraw
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startFodgToAves(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла fodg: " + fileName,
            "Ошибка импорта из файла fodg",
            request -> {
                byte[] content = loadFile(fileName);
                OdgReader converter = new OdgReader();

                converter.setStateHost(request.getRequestState());
                byte[] result = converter.importOdg(content, true);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата odg/fodg/otg из буфера обмена асинхронно
    // Функция получает буфер обмена формата OpenOffice Draw и превращает в avesDraw
    //Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startFodgToAves(byte[] content){
        return startLocalImportRequest(
            "Старт импорта odg/fodg/otg из буфера обмена",
            "Ошибка импорта odg/fodg/otg из буфера обмена",
            request -> {
                OdgReader converter = new OdgReader();

                converter.setStateHost(request.getRequestState());
                // Clipboard content is always read as fodg, whatever its actual type.
                byte[] result = converter.importOdg(content, true);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата drawio асинхронно
    // Функция получает формат DrawIo и превращает в avesDraw
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startDrawioToAves(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла drawio: " + fileName,
            "Ошибка импорта из файла drawio",
            request -> {
                byte[] content = loadFile(fileName);
                DrawioReader converter = new DrawioReader();

                converter.setStateHost(request.getRequestState());
                byte[] result = converter.importDrawio(content);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата vsd через внешний конвертер асинхронно
    // Функция получает vsd файл и превращает в vsdx, а потом преобразует в общем алгоритме, возвращает результат в avesDraw
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startVsdToAvesLocal(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла vsd: " + fileName,
            "Ошибка импорта из файла vsd",
            request -> {
                LocalRequestState requestState = request.getRequestState();
                // The external converter reads the file itself, so loadFile is not used here.
                byte[] content = ExternalConverter.convertVsdToVsdx(fileName, requestState);
                VsdxReader converter = new VsdxReader();
                converter.setStateHost(requestState);
                byte[] result = converter.importVsdx(content);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска экспорта в формат vsd через внешний конвертер асинхронно
    // Функция получает содержимое в avesdraw, конвертирует в vsdx, потом в vsd
    // Вход - avesdraw буфер обмена
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startExportToVsdLocal(
            byte[] avesContent
    ){
        return startLocalImportRequest(
            "Старт экспорта в файл vsd",
            "Ошибка экспорта в файл vsd",
            request -> {
                // The scheme is first written to VSDX locally, then handed to the external
                // converter.
                byte[] result = ExternalConverter.convertVSDXtoVSD(convertAvesToVDX(avesContent), request.getRequestState());
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата vsd асинхронно
    // Функция конвертирует содержимое файла vsd в vsdx с помощью VisioOldFormatsConverter,
    // потом преобразует в общем алгоритме, возвращает результат в avesDraw
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startVsdToAvesConverter(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла vsd в vsdx: " + fileName,
            "Ошибка импорта из файла vsd",
            request -> {
                byte[] content = loadFile(fileName);
                LocalRequestState requestState = request.getRequestState();
                VisioOldFormatsConverter vsdToVsdxConverter = new VisioOldFormatsConverter(requestState);
                // Converts the old format to VSDX bytes first. setImportFromOldFormat then marks
                // the reader before importVsdx runs.
                content = vsdToVsdxConverter.convertOldVisioFormatToNew(content, VisioOldFormatsConverter.SaveFormat.VSDX);

                VsdxReader converter = new VsdxReader();
                converter.setStateHost(requestState);
                converter.setImportFromOldFormat();
                byte[] result = converter.importVsdx(content);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата vsd через вызов сервиса конвертации асинхронно
    // Функция получает vsd файл и превращает в vsdx, а потом преобразует в общем алгоритме, возвращает результат в avesDraw
    // Вход - путь до файла 
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startVsdToAvesService(
        String server,
        String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла vsd:  " + fileName,
            "Ошибка импорта из файла vsd",
            request -> {
                LocalRequestState requestState = request.getRequestState();
                // The service is contacted on port 4999 of the given server.
                byte[] content = ProxyConverterService.convertVsdToVsdx(server, 4999, "Сервис", requestState, loadFile(fileName));
                VsdxReader converter = new VsdxReader();
                converter.setStateHost(requestState);
                byte[] result = converter.importVsdx(content);
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска экспорта файлов в формат vsd через вызов сервиса конвертации асинхронно
    // Функция получает содержимое буфера обмена в avesdraw,  конвертирует в vsdx, потом в vsd и преобразует
    // в общем алгоритме, возвращает результат в файл vsd
    // Вход - avesdraw буфер обмена
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startExportToVsdService(
        String server,
        byte[] avesContent
    ){
        return startLocalImportRequest(
            "Старт экспорта в файл vsd",
            "Ошибка экспорта в файл vsd",
            request -> {
                // The scheme is first written to VSDX locally, then sent to the service on port
                // 4999 for conversion to VSD.
                byte[] result = ProxyConverterService.convertVSDXtoVSD(server, 4999, "Сервис",
                request.getRequestState(), convertAvesToVDX(avesContent));
                request.setResultRequest(result);
            }
        );
    }
    
    // Метод для запуска импорта файлов формата vssx асинхронно
    // Функция получает vssx и превращает в avesDraw
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startVssxToAves(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла vssx: " + fileName,
            "Ошибка импорта из файла vssx",
            request -> {
                byte[] content = loadFile(fileName);
                VsdxReader converter = new VsdxReader();
                converter.setStateHost(request.getRequestState());

                byte[] result = converter.importVssx(content);
                request.setResultRequest(result);
            }
        );
    }
    
    //Метод для запуска импорта файлов формата vss асинхронно (То есть конвертируем в vssx и дальше одинаково)
    // Функция получает vss и превращает в avesDraw
    // Вход - путь до файла
    // Выход: возвращает ID локального запроса, получение стейтов, результата прогресса и прочего по нему
    public static int startVssToAves(
            String fileName
    ){
        return startLocalImportRequest(
            "Старт импорта из файла vss: " + fileName,
            "Ошибка импорта из файла vss",
            request -> {
                byte[] content = loadFile(fileName);
                VisioOldFormatsConverter vssToVssxConverter = new VisioOldFormatsConverter(request.getRequestState());
                // Converts VSS to VSSX first, then imports it as in startVssxToAves, with the
                // old-format flag set.
                content = vssToVssxConverter.convertOldVisioFormatToNew(content, VisioOldFormatsConverter.SaveFormat.VSSX);
                Core.logger.info("Старт импорта из файла vssx: " + fileName);
                VsdxReader converter = new VsdxReader();
                converter.setStateHost(request.getRequestState());

                converter.setImportFromOldFormat();
                byte[] result = converter.importVssx(content);
                request.setResultRequest(result);
            }
        );
    }
    
    // Возвращает состояние выполнения запроса, -1 если запрос не найден
    public static int stateLocalRequest(int requestID)
    {	
        // Returns -1 for an unknown ID. Otherwise it returns the numeric value of the
        // ProcessState.
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return -1;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getState().getValue();
    }
    
    // Вернёт нам результат, как только завершится запрос
    // Если он будет null, а статус завершён, следует поискать ошибку
    public static byte[] resultLocalRequest(int requestID){
        // Returns null both for an unknown ID and for a finished request without a result. Check
        // the state and errorTextLocalRequest to tell them apart.
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return null;
        return request.getResultRequest();
    }
    
    //Диапазон процентов на заливку
    public static int progressMinLocalRequest(int requestID)
    {
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return -1;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getProgressMin();
    }
    
    //Диапазон процентов на заливку
    public static int progressMaxLocalRequest(int requestID)
    {
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return -1;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getProgressMax();
    }
    
    //Текущая позиция прогресса
    public static int progressPositionLocalRequest(int requestID)
    {
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return -1;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getProgressPosition();
    }
    
    //Заголовок для отображения которое видно юзеру в процессе
    public static String captionLocalRequest(int requestID)
    {
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return null;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getCaption();
    }
    
    //Короткое тектовое отображение того, что происходит в процессе
    public static String textLocalRequest(int requestID)
    {
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return null;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getText();
    }
    
    //Текстовое поле с подсказкой
    public static String instructionLocalRequest(int requestID)
    {
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return null;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getInstruction();
    }
    
    //Возвращает накопленные строки лога и очищает их
    public static String logLineLocalRequest(int requestID){
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return null;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        // Each call drains the buffer, so a line is returned only once.
        return requestState.getLogAndClear();
    }
    
    //Возвращает нашу ошибку, если она есть
    public static String errorTextLocalRequest(int requestID){
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return null;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getErrorText();
    }
    
    //Возвращает детальную ошибку, если таковая имеется
    public static String errorDetailLocalRequest(int requestID){
        LocalRequest request = requests.getOrDefault(requestID, null);
        if(request == null) return null;
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        return requestState.getErrorTrace();
    }
       
    // Метод для прерывания выполнения запроса
    // Принимает параметры id запроса и сообщение об ошибке(Которое отображается пользователю), 
    /// Тут пользователь задаёт сам, null если не хочет
    //Выход: 0 в работе спокойно прервался
    // -1 ошибка ID не обнаружен
    // -2 не может отменить запрос, так как выполнение запроса завершено 
    public static int cancelLocalRequest(int requestID, String message){
        // Returns 0 when the task was still running, -1 for an unknown ID, and -2 when the task
        // has already finished.
        LocalRequest request = requests.getOrDefault(requestID, null);
        
        if(request == null) return -1;
        
        CompletableFuture<Void> requestTask = request.getRequestTask();
        assert requestTask != null;
        
        if(requestTask.isDone()) {
            return -2;
        }
        // cancel(true) does not interrupt the worker thread. The error text set below is what
        // pollers see.
        requestTask.cancel(true);
        LocalRequestState requestState = request.getRequestState();
        assert requestState != null;
        // A null message falls back to the default user-facing text.
        String str = message == null ? "Прервано пользователем" : message;
        Core.logger.warn("Запрос к JVM прерван: " + str);
        requestState.setError(str, null);
        return 0;
    }
    
    // Метод для окончательного удаления информации о заданном запросе
    //Принимает в качестве параметров ID запроса
    // Выход: 0 нормально завершился, - если -1, не можем найти ID
    // -2 прерывает выполнение запроса, в работе, потом удалит его
    public static int removeLocalRequest(int requestID)
    {
        LocalRequest request = null;
        try  {
            // The entry is removed first. From then on every lookup for this ID returns -1 or
            // null, even while the task is still running.
            request = requests.remove(requestID);
        } catch(NullPointerException e) { }
        
        if(request == null) return -1;
	
	CompletableFuture<Void> requestTask = request.getRequestTask();
        assert requestTask != null;
       
	// Returns -2 when the task was still running. It is cancelled but already gone from the map,
	// so its outcome can no longer be read.
	if(!requestTask.isDone()){
	     requestTask.cancel(true);
	    return -2;
	} 
	return 0;
    }
        
    @FunctionalInterface
    private interface StartableLocalImportRequest {
        void start(LocalRequest request) throws Throwable;
    };

    private static void informRequestException(
            LocalRequest request,
            Throwable ex,
            String msg
    ){
        // The full stack trace becomes the detail text, readable through errorDetailLocalRequest.
        // msg is the short text for the user.
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        LocalRequestState state = request.getRequestState();
        if(null != state) state.setError(msg, sw.toString());
        request.getRequestTask();
        Core.logger.error(msg, ex);
    }

    private static void informRequestLinkError(
            LocalRequest request,
            UnsatisfiedLinkError err
    ){
        String msg = "Отсутствует системная библиотека, необходимая java.\n"
            + "Если у вас установлена Headless версия java, нужно установить полную версию";
        informRequestException(request, err, msg);
        // The error is recorded in the request state before the wrapped rethrow. Pollers see it
        // through errorTextLocalRequest even though the rethrow only reaches the unobserved
        // runAsync future.
        throw InformException.wrap(err);
    }

    private static void informRequestUnpredictableError(
            LocalRequest request,
            Throwable thr
    ){
        String msg = "Возникла непредвиденная ошибка, сообщите о ней разработчикам.\n"
            + "Приложите данные диагностики:\n"
            + "Справка -> О программе -> Диагностика -> Экспорт в файл";
        informRequestException(request, thr, msg);
        // As with the link error, the state and log are written before the rethrow.
        throw InformException.wrap(thr);
    }

    /**
     * Shared launcher for the async methods. It registers the request before starting the worker,
     * so the returned ID can be queried at once, even before the work begins.
     */
    private static int startLocalImportRequest(
        String startMsg,
        String errorMsg,
        StartableLocalImportRequest actions
    ){
        LocalRequestState requestState = new LocalRequestState();
        CompletableFuture<Void> requestTask = new CompletableFuture<>();
        LocalRequest request = new LocalRequest(requestTask, requestState);
        int requestID = requestCounter.incrementAndGet();
        requests.put(requestID, request);
        // The requestTask returned to callers is a separate future from the runAsync one.
        // Cancelling it only marks it cancelled and records the state. The worker's code keeps
        // running until the actions return.
        CompletableFuture.runAsync(() -> {
            Core.logger.info(startMsg);
            requestState.setState(LocalRequestState.ProcessState.EXECUTE);
            try {
                actions.start(request);
            } catch (Exception ex) {
                informRequestException(request, ex, errorMsg);
            } catch (UnsatisfiedLinkError err) {
                informRequestLinkError(request, err);
            } catch (Throwable thr) {
                informRequestUnpredictableError(request, thr);
            } finally {
                // A request already cancelled by cancelLocalRequest stays cancelled. Otherwise,
                // requestTask is completed on every exit path, including after an error handler
                // rethrows.
                if(!requestTask.isCancelled() && !requestTask.isDone()) {
                    requestTask.complete(null);
                }
            }
        });
        return requestID;
    };
    
    // Ожидание выполнения задания, если получили id запроса, а нужно ждать его выполнения
    static void waitLocalRequest(int requestID) {
        LocalRequest request = requests.get(requestID);
        if(null == request) return;
        CompletableFuture<Void> requestTask = request.getRequestTask();
        assert requestTask != null;
        // Returns at once if the task has finished in any way, including cancellation. join then
        // runs only on a pending task and only blocks until completion.
        if(requestTask.isDone() || requestTask.isCompletedExceptionally() || requestTask.isCancelled()) {
            return;
        }
        requestTask.join();
    }
}
