/*
 * Renders a report Document as fixed-width plain text and serves it as a .txt download.
 * generateHeaders sets the attachment headers, and generateBody opens the shared PrintWriter, lays
 * out every section, then walks each section's elements, sending paragraphs to generateParagraph
 * and tables to generateTable. Both wrap text into character lines framed by '|' and '-' border
 * characters. Every output line passes through writeLine, which counts lines in lineCount and can
 * insert page-break characters. The writer is created and closed inside generateBody, so writeLine
 * works only during that call.
 */
package inform.agent.web.reports.generators;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumn;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.SectionElement;
import inform.agent.web.utils.CellPositions;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.VerticalAlign;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

public class TxtGenerator implements WebReportGenerator
{
	/**
	 * Defaults for page height in lines and line width in characters; symsPerLine sets paragraph
	 * width, table indentation and the scale used to turn column widths into characters.
	 */
	private final static int DEFAULT_LINE_PER_PAGE = 64;
	private final static int DEFAULT_SYMS_PER_LINE = 80;
	//Документ
	private final Document doc;
	//Имя файла без расширения
	private final String caption;
	//Кодировка файла
	private final String encoding;
	//Количество символов на строке
	private int symsPerLine = DEFAULT_SYMS_PER_LINE;
	//Количество строк на странице
	private int linePerPage = DEFAULT_LINE_PER_PAGE;
    //Инициализация страницы
	private String pageInitChars = "";
	//Символы перехода на следующую страницу  
	private String caretMoveChars = "";
	//Буфер для вывода строк
	private PrintWriter pw = null;
	//Счдтчик строк
	private int lineCount = 0;
	
	//Информация о ячейке
    private static class CellInfo
    {
        //ArrayList<String> text - Текст ячейки для вывода
    	ArrayList<String> text = new ArrayList<String>();
    	//borders - Границы ячейки
    	int borders;
    	//Ячейка скрыта
    	boolean hidden = false;
    	//Вертикальное выравнивание
    	VerticalAlign vAlign = VerticalAlign.DEFAULT;
    	//Горизонтальное выравнивание
    	HorizontalAlign hAlign = HorizontalAlign.DEFAULT;
    	//Ширина ячейки
        int width = 0;
        //Объединение ячеек
        int colspan = 1;
        /**
         * -1 when the cell is not covered by a row span; otherwise the index in the table model of
         * the row whose cell starts the span in this column.
         */
        int rowspanIndex = -1;
        /**
         * Number of rows the cell spans; a value above 1 marks the origin cell of a span.
         */
        int rowspan = 1;    
    }
    //Строка таблицы
    private static class RowInfo
    {
    	//Ячейки
    	CellInfo[] cells;
    }
	
	//Конструктор
    public TxtGenerator(Document doc, String caption, String encoding) throws Exception 
    {
    	this.doc = doc;
    	// The caption is percent-encoded as UTF-8 for the filename* header parameter, with '+'
    	// turned back into spaces.
    	this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
    	this.encoding = encoding;
    }
    
	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception
	{
		// Sent as a binary attachment so the browser saves the file; an empty caption yields the
		// name noname.txt.
		resp.setContentType("application/octet-stream");
		resp.setHeader("Content-disposition", 
				String.format("attachment; filename*=\"utf8'ru-ru'%s.txt\"", 
						caption.isEmpty() ? "noname" : caption ));
	}

	@Override
	public void generateBody(OutputStream out, String encoding) throws Exception
	{
    	// The writer uses the encoding passed to the constructor; the method's encoding argument
    	// is not read.
    	pw = new PrintWriter(new OutputStreamWriter(out, this.encoding), true);
		
    	try
    	{
    		doc.prepareStore();
            CellPositions positions = new CellPositions();

            // All sections are calculated with one shared CellPositions before any output starts.
            for(DocSection s : doc.sections())
                s.calculate(positions);

            // The character scale is the page width divided by symsPerLine, cast to int; e.g. a
            // width of 210 gives 210 / 80 = 2, which calcCellWidth then divides column widths by.
            for(DocSection s : doc.sections())
                generateComponents(s.elements(), (int) (s.getPageWidth() / symsPerLine));
    	}
		finally
		{
			// Closing the writer in finally also closes the response stream, even when generation
			// throws.
			pw.close();
		}
    }


    private void generateComponents(Iterable<SectionElement> elements, int mmPerSym) throws InformException 
    {
        for (DocComponent cm : elements)
            switch (cm.getType())
            {
                case PARAGRAPH:
                    generateParagraph((DocParagraph)cm); 
                    break;
                case TABLE:
                    generateTable((DocTable)cm, mmPerSym);
                    break;
                case TEXT:
                    // Text is valid only inside a paragraph or cell, so a bare text element at
                    // section level aborts generation; other element types are skipped.
                    throw new InformException("Попытка вставки текста вне параграфа");

                default: break;
            }                
    }
    
    private boolean insertSpecSyms()
    {
    	// Page-break insertion needs both the page-init and the page-break strings to be
    	// non-empty.
    	return !pageInitChars.isEmpty() && !caretMoveChars.isEmpty(); 
    }
    
    //Вывод строки
    private void writeLine(final String text) throws InformException
    {
    	// Rejects a page height below 2 before anything is written.
    	if(this.linePerPage < 2)
    		throw new InformException("Количество строк на странице не может быть меньше 2");
    	
    	assert this.pw != null;
    	
    	String text_tmp = text;
    	
    	// On the very first line the page-init string is written on its own line ahead of the text
    	// and counted as a line.
    	if(lineCount == 0 && !this.pageInitChars.isEmpty())
    	{
    		text_tmp = pageInitChars + "\r\n" + text_tmp;
    		++lineCount;
    	}
    	else
    	{
    		//добавление спец символов разделитея страниц
    		if(lineCount % this.linePerPage == 0 && insertSpecSyms())
    		{
    			// At each multiple of linePerPage the break characters and the next page's init
    			// string go before the text; the added line is counted so later breaks stay in
    			// step.
    			text_tmp = "\r\n" + this.caretMoveChars  + this.pageInitChars + "\r\n" + text_tmp;
    			++lineCount;
    		}
    	}
    	
    	this.pw.append(text_tmp).append("\r\n");
    	// lineCount counts every physical line, inserted ones included, and decides where page
    	// breaks fall.
    	++lineCount;
    }
    
    //Вернуть текст с учетом выравнивания
    private String formatText(String text, HorizontalAlign align, int lLen, boolean fillSpaces)
    {
    	String result = text;
    	
    	// Pads text to lLen columns by alignment; text already at or over lLen gets no left
    	// padding because the loops do not run.
    	switch(align)
    	{
    	case CENTER:
    			//отступ слева
    			int spaces = (lLen - result.length()) / 2;
    			// Half the free space goes left, rounded down; e.g. "ab" in 7 columns gets 2
    			// spaces on the left, then 3 on the right when fillSpaces is set.
    			for(int i = 0; i < spaces; ++i)
    				result = " " + result;
    			
    			if(fillSpaces) //добавление пробелов вправо
    				result += Strings.dup(' ', lLen - result.length());
    		break;
    	case RIGHT:
    			// Right alignment pads only on the left, up to lLen, so fillSpaces has no effect
    			// here.
    			int spaces2 = lLen - result.length();
    			for(int i = 0; i < spaces2; ++i)
    				result = " " + result;
    		break;
    	case WIDTH:
			//отступ слева
			int spaces3 = (lLen - result.length()) / 2;
			// Width alignment pads on the left like CENTER, then falls through into default, which
			// fills the rest on the right.
			for(int i = 0; i < spaces3; ++i)
				result = " " + result;
    	// Left and default alignment keep the text at the start and pad only on the right.
    	default:
    				if(fillSpaces) //добавление пробелов вправо
    				result += Strings.dup(' ', lLen - result.length());
    	}
    	
    	return result;
    }

    private void generateParagraph(DocParagraph docParagraph) throws InformException
    {
        //Получение текста параграфа для вывода
        StringBuilder text = new StringBuilder();

        // Only text components contribute; a nested paragraph or table aborts generation.
        for(DocComponent cm : docParagraph.components())
            switch(cm.getType())
            {
                case PARAGRAPH:
                    throw new InformException("Попытка вставки параграфа в параграф");

                case TABLE:  
                    throw new InformException("Попытка вставки таблицы в параграф");

                case TEXT:
                	DocText t = (DocText)cm;
                	text.append(t.getText());
                    break;

                default: break;
            }
        
        //Получение режима прорисовки границ
        int borders = DocBorders.assign(doc, docParagraph.getBorders());
        StringBuilder token = new StringBuilder();
        
        if(DocBorders.topStyle(borders) != 0)
        {
        	// The top border is a full line of symsPerLine dashes, drawn whatever the side borders
        	// are.
        	for(int i = 0; i < symsPerLine; ++i)
				token.append("-");
			writeLine(token.toString());
			token.setLength(0);
        }
        
        // Text width leaves one column for each side border drawn; e.g. 80 with both borders gives
        // 78, and formatToken adds the two '|' to make an 80-character line.
        int tmpSyms = symsPerLine;
        
        if(DocBorders.leftStyle(borders) != 0)
        	--tmpSyms;
        if(DocBorders.rightStyle(borders) != 0)
        	--tmpSyms;
        
        //разбиение текста на строки
        for(int i = 0; i < text.length(); ++i)
        {
        	// Wrapping is by character count, not by word: a full token is flushed before the next
        	// character is added, so words can split across lines.
        	if(token.length() >= tmpSyms)
    		{
    			writeLine(formatToken(token.toString(), docParagraph.align(), tmpSyms, borders, true));
    			token.setLength(0);
    		}
        	// Carriage returns are dropped and each newline ends the current line, giving a blank
        	// framed line when the token is empty.
        	if(text.charAt(i) == '\r') continue;
        	if(text.charAt(i) == '\n')
        	{
        		writeLine(formatToken(token.toString(), docParagraph.align(), tmpSyms, borders, true));
        		token.setLength(0);
        		continue;
        	}
        	
        	token.append(text.charAt(i));
        }
        
        //не доставили остаток токена
        if(token.length() > 0)
        	writeLine(formatToken(token.toString(), docParagraph.align(), tmpSyms, borders, true));
        // The bottom border mirrors the top one: a full line of dashes.
        if(DocBorders.bottomStyle(borders) != 0)
        {
        	token.setLength(0);
        	for(int i = 0; i < symsPerLine; ++i)
				token.append("-");
			writeLine(token.toString());
			token.setLength(0);
        }
    }
    
    private String formatToken(String token, HorizontalAlign align, int lLen, int borders, boolean isLast)
    {
    	// Builds one framed line: a left character ('|' or space), the text padded to lLen, and a
    	// right character only when isLast; e.g. "ab" left-aligned in 5 with both borders and
    	// isLast gives "|ab   |", which is lLen + 2 wide, or lLen + 1 without the right character,
    	// so neighbouring cells share one separator.
    	return String.format("%s%s%s", (DocBorders.leftStyle(borders) == 0) ? " " : "|",
    								formatText(token, align, lLen, true),
    								isLast ? (DocBorders.rightStyle(borders) == 0) ? " " : "|" : "" );
    }
    
    private ArrayList<String> getCellTextByLines(DocCell cell , int width, boolean isLast) throws InformException
    {
    	// Splits a cell's value and text components into framed lines of the given text width,
    	// wrapping characters the same way paragraphs do.
    	ArrayList<String> result = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        //Добавляем значение ячейки
        if(!cell.isCellValueEmpty())
        	text.append(cell.getCellValue().asText());
    	//Получение текста ячейки для вывода
        for(DocComponent cm : cell.components())
            switch(cm.getType())
            {
            
                // A table inside a cell aborts generation; paragraphs and other components are
                // skipped.
                case TABLE:  
                    throw new InformException("Попытка вставки таблицы в ячейку");

                case TEXT:
                	DocText t = (DocText)cm;
                	text.append(t.getText());
                    break;

                default: break;
            }
        // An empty cell still gets one space, so it yields at least one line.
        if(text.length() == 0) text.append(' ');
        StringBuilder token = new StringBuilder();

        for(int i = 0; i < text.length(); ++i)
        {
        	if(token.length() >= width)
    		{
        		result.add(formatToken(token.toString(), cell.horizontalAlign(), width, cell.borders(), isLast));
        		token.setLength(0);
    		}
        	if(text.charAt(i) == '\r') continue;
        	if(text.charAt(i) == '\n')
        	{
            	if(token.length() == symsPerLine)
            		result.add(token.toString());
            	else
            		result.add(formatToken(token.toString(), cell.horizontalAlign(), width, cell.borders(), isLast));
            	token.setLength(0);
        		continue;
        	}
        	token.append(text.charAt(i));
        }
        
        //не доставили остаток
        if(token.length() > 0)
        	result.add(formatToken(token.toString(), cell.horizontalAlign(), width, cell.borders(), isLast));
        
    	return result;
    }
    
    //корректировка высоты текста в ячейке
    private void correctCellText(CellInfo c, int lnCount, boolean isLast)
    {
    	// Pads the cell's line list towards lnCount with blank framed lines built like its text
    	// lines, so they have the same width.
    	switch(c.vAlign)
    	{
    		// Bottom and baseline put all blank lines above the text; e.g. one text line padded to
    		// 4 gets 3 blanks on top.
    		case BOTTOM:
    			int beginLnCount = (lnCount - c.text.size());
    			if(beginLnCount == 0) return;
    			
    			String str = String.format("%s%s%s", (DocBorders.leftStyle(c.borders) == 0) ? " " : "|",
						Strings.dup(' ', c.width - (isLast ? 2 : 1)),
						isLast ? (DocBorders.rightStyle(c.borders) == 0) ? " " : "|" : "" );
    			for(int i = 0; i < beginLnCount; ++i)
    				c.text.add(0, str);
    		break;
    		case MIDDLE:
    			// Middle places half the shortfall, rounded down, above the text and endlnCount
    			// blank lines below.
    			beginLnCount = (lnCount - c.text.size()) / 2;
    			int endlnCount = lnCount - beginLnCount;
    			if(beginLnCount == 0 && endlnCount == 0) return;
    			
    			str = String.format("%s%s%s", (DocBorders.leftStyle(c.borders) == 0) ? " " : "|",
						Strings.dup(' ', c.width - (isLast ? 2 : 1)),
						isLast ? (DocBorders.rightStyle(c.borders) == 0) ? " " : "|" : "" );
    			for(int i = 0; i < beginLnCount; ++i)
    				c.text.add(0, str);
    			
    			for(int i = 0; i < endlnCount; ++i)
    				c.text.add(str);
    		break;
    		case BASELINE:
    			beginLnCount = (lnCount - c.text.size());
    			if(beginLnCount == 0) return;
    			
    			str = String.format("%s%s%s", (DocBorders.leftStyle(c.borders) == 0) ? " " : "|",
						Strings.dup(' ', c.width - (isLast ? 2 : 1)),
						isLast ? (DocBorders.rightStyle(c.borders) == 0) ? " " : "|" : "" );
    			for(int i = 0; i < beginLnCount; ++i)
    				c.text.add(0, str);
    		break;
    		default:
    			{
					// Any other alignment keeps the text at the top and appends the blanks below
					// it.
					int endLnCount = (lnCount - c.text.size());
					if(endLnCount == 0) return;    			
					str = String.format("%s%s%s", (DocBorders.leftStyle(c.borders) == 0) ? " " : "|",
							Strings.dup(' ', c.width - (isLast ? 2 : 1)),
							isLast ? (DocBorders.rightStyle(c.borders) == 0) ? " " : "|" : "" );
					
	    			for(int i = 0; i < endLnCount; ++i)
	    				c.text.add(str);
    			}
    		break;
    	}
    }
    
    //Получить размер строки таблицы в строках
    private int getMaxRowHeight(ArrayList<RowInfo> tModel, int ri)
    {
    	// Height of row ri in lines: the tallest text among cells that neither span rows nor are
    	// covered by a span, and at least 1.
    	int result = 1;
    	// Every row holds colCount cells, so row 0 gives the column count.
    	int cols = tModel.get(0).cells.length;
    	
    	//получение максимальны строк на ячейку
    	for(int i = 0; i < cols; ++i)
        {
        	//Текст ячйеки
        	CellInfo c = tModel.get(ri).cells[i];
        	
        	if(c.text.size() > result && c.rowspan < 2 && c.rowspanIndex == -1)
    			result = c.text.size();
        	
        	// The text of a row-spanning cell is counted only in the last row it covers, whose
        	// index equals the origin row plus its rowspan minus one.
        	if(c.rowspanIndex > -1 && (tModel.get(c.rowspanIndex).cells[i].rowspan + c.rowspanIndex) == ri + 1)
        	{
        		// By the time the last covered row is measured, earlier rows have already taken
        		// lines off the origin cell's list, so only its remaining lines count.
        		int ts = tModel.get(c.rowspanIndex).cells[i].text.size();
        		if(ts > result)
        			result = ts;
        	}
        }
    	
    	return result;
    }
    
    //Получить размер строки таблицы в строках для rowspan
    private int getMaxRowHeightForRowspan(ArrayList<RowInfo> tModel, int ri, int rs)
    {
    	// e.g. a span over two rows of heights 3 and 2 yields 1 + 3 + 2 = 6 lines.
    	int result = 1;
    	
    	// The height of a span starts at 1 and adds the heights of the rs rows starting at ri.
    	for(int i = ri; i < ri + rs; ++i)
    		result += getMaxRowHeight(tModel, i);
    	
    	return result;
    }
    
    private int calcCellWidth(DocColumn c, boolean isLast, int mmPerSym)
    {
    	// Column width in characters is its width divided by mmPerSym, truncated; e.g. 30 / 2
    	// gives 15.
    	int w = (int)(c.getWidth() / mmPerSym);
    	// The floor keeps at least one text column after the border characters: a last cell gives
    	// 2 columns to borders, any other cell gives 1.
    	final int minCellWidth = isLast ? 3 : 2;
    	if(w < minCellWidth)
    		w = minCellWidth;
    	return w;
    }

    private void generateTable(DocTable docTable, int mmPerSym) throws InformException 
    {
    	assert(mmPerSym != 0);
    	
    	int colCount = docTable.getColumns().size();
    	ArrayList<RowInfo> tModel = new ArrayList<>();
    	
        // The first pass builds tModel, one CellInfo per column for every row with wrapped text
        // and span links; the second pass pads and prints it.
        int ri = -1;
        
        //Массив для rowspan
    	int[] rs = new int[docTable.getColumns().size()];
    	// rs[i] holds how many rows the current span in column i still covers and rsOrigin[i] the
    	// row it started in; both carry over from row to row.
    	int[] rsOrigin = new int[docTable.getColumns().size()];
    	int tWidth = 0;
    	// Table width is summed from the first row's cells only.
    	boolean initTWidth = true;
    	
    	
    	//Строки таблиц
        for(DocRow r : docTable.rows())
        {
        	++ri; //номер текущей строки
        	
            int cellCount = r.getCells().size();
            assert(cellCount == colCount);
            
            //Ячейки строки
            CellInfo[] cells = new CellInfo[colCount];
            
            for(int i = 0; i < cells.length; ++i)
            	cells[i] = new CellInfo();
            
            //Число колонок для объединения
            int cs = 1;
            
            //Перебор ячеек в одной строке
            for(int i = 0; i < cellCount; ++i)
            {
            	// cs counts the columns the previous cell still covers in this row; e.g. a cell at
            	// column 0 with colspan 2 hides column 1, and column 2 reads a new cell.
            	if(cs > 1)
            	{
            		--cs;
            		cells[i].hidden = true;
            		if(rs[i] > 1)
					{
						//Добавить rowspan ячке
						cells[i].rowspanIndex = rsOrigin[i];
						--rs[i];
					}
            		//Ячейка объединена предыдущей
					continue;
				}
            	else if(rs[i] > 1)
            	{
            		// A column still under a row span points at its origin row and reads no
            		// DocCell; e.g. rowspan 3 set in row 0 is used up in rows 1 and 2, and row 3
            		// reads a new cell.
            		cells[i].rowspanIndex = rsOrigin[i];
            		--rs[i];
            		if(cs > 1)
	            		--cs;
            		continue;
            	}
            	
            	DocCell c = r.getCells().get(i);
            	cs = c.colSpan();
            	rs[i] = c.rowSpan();
            	rsOrigin[i] = ri;
            	// The cell is last when it, or its colspan, reaches the final column; that decides
            	// whether it draws a right border character.
            	boolean isLast = (i == cellCount-1 || i + cs == cellCount);
            	cells[i].colspan = cs;
            	cells[i].rowspan = rs[i];
            	cells[i].borders = c.borders();
            	cells[i].hidden = false;
            	cells[i].width = 0;
            	
            	//Расчет ширины ячейки
            	for(int j = 0; j < c.colSpan(); ++j)
            		cells[i].width += calcCellWidth(docTable.getColumns().get(i + j), isLast, mmPerSym);
            	if(initTWidth) tWidth += cells[i].width;
            	// Text width is the cell width minus its border characters, so formatted lines
            	// fill the cell exactly.
            	cells[i].text = getCellTextByLines(c, cells[i].width - (isLast ? 2 : 1), isLast);
            	// A cell whose colspan and rowspan are both 0 is hidden.
            	cells[i].hidden = (c.colSpan() == 0 && c.rowSpan() == 0);
            	cells[i].vAlign = c.verticalAlign();
            	cells[i].hAlign = c.horizontalAlign();
            }
            RowInfo rInfo = new RowInfo();
            rInfo.cells = cells;
            tModel.add(rInfo);
            initTWidth = false;
        }    

        boolean firstRow = true;
        ri = -1;
        String preLine = new String();
        
        //Вычисленение отступа на странице
        if(tWidth < symsPerLine)
        {
			switch(docTable.align())
			{
				case CENTER: preLine = Strings.dup(' ', (symsPerLine - tWidth) / 2);
					break;
				case RIGHT: preLine = Strings.dup(' ', (symsPerLine - tWidth));
					break;
				case WIDTH: preLine = Strings.dup(' ', (symsPerLine - tWidth) / 2);
					break;
				default: break;
			}
		}
        
        //Вывод таблицы
        for(RowInfo r : tModel)
        {        	
        	++ri;

        	//Вывод верхней границы ячеек, если первая строка в таблице
        	if(firstRow)
        	{
        		// Only the first row draws a top border, each visible cell adding width dashes or
        		// spaces.
        		StringBuilder topLn = new StringBuilder(preLine);
        		
    			for(int i = 0; i < colCount; ++i)
    			{
    				if(!firstRow || r.cells[i].hidden) continue;		
    				topLn.append(Strings.dup(DocBorders.topStyle(r.cells[i].borders) == 0 ? ' ' : '-', r.cells[i].width));
    			}

        		writeLine(topLn.toString());
        	}
        	
        	
        	int maxLnCount = getMaxRowHeight(tModel, ri); //макс. число строк на ячейку
        	
        	//Корректировка текста ячейки со сдвигами
        	for(int i = 0; i < r.cells.length; ++i)
        	{
        		// Covered cells are skipped here because their lines come from the origin cell,
        		// which is padded to the height of the whole span.
        		if(r.cells[i].rowspanIndex > -1) continue;
        		
         		if(r.cells[i].rowspan > 1)
        		{
         			correctCellText(r.cells[i], getMaxRowHeightForRowspan(tModel, ri, r.cells[i].rowspan), (i == r.cells.length-1 || i + r.cells[i].colspan >= colCount));
        		}
          		else if(!r.cells[i].hidden)
        				correctCellText(r.cells[i], maxLnCount, (i == r.cells.length-1 || i + r.cells[i].colspan >= colCount) );
        	}
        	
        	//Вывод строки таблицы
        	for(int i = 0; i < maxLnCount; ++i)
        	{
    			// Each output line takes and removes the head of each visible cell's line list;
    			// covered cells take from their origin cell, or a blank framed line once it runs
    			// out.
    			String rowStr = "";
        		
	        	for(int j = 0; j < r.cells.length; ++j)
	        	{
	        		if(r.cells[j].hidden) continue;

	        		String ct = "";
	        		//Ячейка с объединением rowspan
	        		if(r.cells[j].rowspanIndex > -1)
	        		{
	        			CellInfo rc = tModel.get(r.cells[j].rowspanIndex).cells[j];
	        			if(rc.hidden) continue;
	        			
	        			if(!rc.text.isEmpty())
	        			{
		        			ct = rc.text.get(0);
		        			rc.text.remove(0);
	        			}
	        			else
	        			{
	        				boolean isLast = (j == r.cells.length-1 || j + r.cells[j].colspan >= colCount);
	        				ct = String.format("%s%s%s", (DocBorders.leftStyle(rc.borders) == 0) ? " " : "|",
							Strings.dup(' ', rc.width - (isLast ? 2 : 1)),
							isLast ? (DocBorders.rightStyle(rc.borders) == 0) ? " " : "|" : "" );
	        			}
	        		}
	        		else if(!r.cells[j].text.isEmpty())
	        		{
	        			ct = r.cells[j].text.get(0);
	        			r.cells[j].text.remove(0);
	        		}
	        		
	        		rowStr += ct;
	        	}
	        	
	        	writeLine(preLine + rowStr);
        	}
        	
        	
        	String bottomLn = "";
        	
        	//вывод нижней границы строки таблицы
        	for(int i = 0; i < r.cells.length; ++i)
        	{        		
        		boolean isLast = (i == r.cells.length-1 || i + r.cells[i].colspan == colCount);
        		
        		// A span origin's bottom line continues its text instead of a border, since the
        		// cell goes on into the next row.
        		if(r.cells[i].rowspan > 1)
        		{
        			if(!r.cells[i].text.isEmpty())
	        		{
        				bottomLn += r.cells[i].text.get(0);
	        			r.cells[i].text.remove(0);
	        		}
        			else
        			{
        				bottomLn += formatToken(" ", r.cells[i].hAlign, r.cells[i].width, r.cells[i].borders, isLast);
        			}
        		}
        		else if(r.cells[i].rowspanIndex > -1)
        		{
        			RowInfo rsr = tModel.get(r.cells[i].rowspanIndex);
        			if(!rsr.cells[i].hidden)
        			if((r.cells[i].rowspanIndex + rsr.cells[i].rowspan) == ri + 1)
        			{
	        			bottomLn += Strings.dup(DocBorders.bottomStyle(rsr.cells[i].borders) == 0 ? ' ' : '-', rsr.cells[i].width);
        			}
        			else
        			{
	        			if(!rsr.cells[i].text.isEmpty())
		        		{
	        				bottomLn += rsr.cells[i].text.get(0);
		        			rsr.cells[i].text.remove(0);
		        		}
	        			else
	        			{
	        				bottomLn += formatToken(" ", rsr.cells[i].hAlign, rsr.cells[i].width, rsr.cells[i].borders, isLast);
	        			}
        			}
        		}
        		else if(!r.cells[i].hidden)
        		{            			
        			// An ordinary cell draws its left border character and then width - 1
        			// bottom-border characters.
        			bottomLn += (DocBorders.leftStyle(r.cells[i].borders) == 0) ? ' ' : '|';
        			bottomLn += Strings.dup(DocBorders.bottomStyle(r.cells[i].borders) == 0 ? ' ' : '-', r.cells[i].width - 1);
        		}
        	} //for cells
        	
        	
        	writeLine(preLine + bottomLn);
        	
        	firstRow = false;
        } //Вывод таблицы
    }
}
