/*
 * Turns a stored rich-text dump into report document content, taking the bytes either from a bound
 * dataset field or from node content looked up by nodeId. readTag collects the source ids,
 * afterLoad resolves them into a dataset and field, and generate fetches the bytes and passes them
 * to loadFromRawData. The parser reads a tagged stream in which a styles block fills three
 * id-keyed style maps and a body block dispatches items in stream order. Those items append
 * paragraphs, text runs, tabs, images, tables, list markers and new sections. The writers share
 * the current paragraph, table, cell and marker fields and the started flags, so items must be
 * handled strictly in sequence.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.ClientFont;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

/**
 * Band item whose generate appends to the DocSection it is given and returns the section that
 * later content should go to, which differs after a page break.
 */
public class ReportDocument extends WebControl implements BandItem
{

	/* (non-Javadoc)
	 * @see inform.agent.web.reports.controls.WebControl#beforeGenerate()
	 */
	@Override
	public void beforeGenerate()
	{
		// Only a field resolved in afterLoad counts as bound data; a nodeId source leaves the flag
		// false.
		hasBindedData = field != null;
	}

	@Override
	public void setupDatamodel(Datamodel datamodel)
	{
		// Only a field-bound control registers its dataset; nodeId content is fetched directly in
		// generate.
		if (field != null)
			datamodel.add(datasource);
	}
	
	@Override
	public boolean isSubControl() { return true; }
	
	/* (non-Javadoc)
	 * @see inform.agent.web.reports.controls.WebControl#generate()
	 */
	@Override
	public DocSection generate(Document document, DocSection section) throws Exception
	{
		// A missing section or a hidden control passes the caller's section back unchanged, so
		// nothing is rendered.
		if (section == null || !getVisible())
			return section;
		
		byte[] bytes = null;
				
		if (field != null)		// если поле привязано к полю данных, то используем поле и поток данных
		{
			// The select runs lazily on first use. If there is no current row, the code tries one
			// advance, and if that fails nothing is rendered.
			if (!datasource.isSelected())
				datasource.executeSelect();					
			
			// если нет текущей записи и переход на след запись произошел неудачно
			if (!datasource.isCurrentRowAvailable() && !datasource.next())
				return section;
			
			// A null field value leaves bytes null, and the check below then skips rendering.
			if (!field.getIsNull())
				bytes = ValueCaster.toBytes(field.getAvailableValue());
				
		} else
		if (nodeId != 0)	// если поле привязано к постоянной (хранимой в БД) информации, то используем nodeId как ссылку на данные
		{
			// Reached only when no field was resolved; a nodeId of 0 means there is no stored
			// content.
			bytes = MtdEngine.getNodeContent(nodeId);
		}
		
		if (bytes == null) return section;
		
		// Page breaks inside the data create new sections, so the last one is returned for the
		// caller to continue in.
		section = loadFromRawData(document, section, bytes);
				        	        	
		return section;		
	}
	
	public ReportDocument(Task task, Scriptable scope, ComponentHeader header)
	{
		super(task, scope, header);
	}
			
	public ReportDocument(Task task, Scriptable scope, int id, String name)
	{
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope)
	{
		assert scope instanceof WebControlContainer;
		return createClone(task, (WebControlContainer)scope);
	}
	
	public WebControl createClone(Task task, WebControlContainer container)
	{
		// The clone gets a fresh id and a null scope, and copies the source ids but not datasource
		// or field. Those stay null until afterLoad runs on the clone.
		ReportDocument doc = new ReportDocument(task, null, task.generateId(), cloneName(container, getName()));
		doc.assignProps(this);		
		doc.datasourceId = this.datasourceId;
		doc.fieldIdPath = this.fieldIdPath;
		doc.nodeId = this.nodeId;
		return doc;
	}
	
	/**
	 * Tag numbers for this control's own properties; every other tag is handled by
	 * WebControl.readTag.
	 */
	private static final int TAG_WEB_REPORT_DOCUMENT_NODEID = 40;
	private static final int TAG_WEB_REPORT_DOCUMENT_DATASOURCE = 41;
	private static final int TAG_WEB_REPORT_DOCUMENT_FIELD = 42;
	
	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
	{
		switch (tag)
		{
		case TAG_WEB_REPORT_DOCUMENT_NODEID:		// NODEID - хранит ссылку на постоянные данные
			in.skip();
			// The node id is read as a double under sub-tag 151, the same tag writePictureItem
			// uses for picture node ids.
			nodeId = in.getDouble(151);
			break;
		case TAG_WEB_REPORT_DOCUMENT_DATASOURCE:
			datasourceId = in.getInt();
			break;
		case TAG_WEB_REPORT_DOCUMENT_FIELD:
			// The raw bytes are decoded as little-endian ints into the id path that afterLoad
			// passes to findFieldPath.
			fieldIdPath = LittleEndian.toIntArray(in.getRaw());
			break;
		default:
			super.readTag(tag, in);
			break;
		}
	}
	
	@Override
	public void afterLoad() throws InformException
	{
		// Both bindings are reset on every load, so a field is set only when both ids are present
		// and the dataset is found.
		datasource = null;
		field = null;
		
		if (datasourceId != 0 && fieldIdPath != null)		
		{
			datasource = task.getComponents().findDataset(datasourceId);
			if (datasource != null)
				field = datasource.findFieldPath(fieldIdPath);			
		}
	}

	@Override
	public void print(Writer out) throws IOException
	{
		// The control has no direct output; its content reaches the report only through generate.
		throw new IllegalStateException();
	}
	
	@Override
	public String getClassName()
	{
		return "Document";
	}
	
	@Override
	public int getOutputRegion() { return this.outputRegion; }
	
	@Override
	public int getOutputRegionPages() { return this.outputRegionPages; }
			
	
	/**
	 * Грузит исходный код отчета из переданного буфера данных. Исходным кодом является дамп структуры документа
	 * с его оформлением и стилями.
	 * 
	 * @param document - указатель на документ, который будет наполнен данными
	 * @param section - указатель на раздел (сектор), который будет содержать все генерируемые объекты и 
	 *                  служить контейнером для них
	 * @param srcData - исходные данные в виде идущих друг за другом TLV объектов-контайнеров
	 */
	private DocSection loadFromRawData(Document document, DocSection section, byte[] srcData) throws Exception
	{
		// Top-level tag 2 holds styles and tag 1 holds the body; other tags are ignored. Items
		// look styles up when written, so a body read before its styles falls back to default
		// styles.
		TaggedReader reader = new TaggedReader(srcData);
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 2:
				readStyles(reader.getSubStreamReader());
				break;		
			case 1:
				// Reassigned because a page break in the body returns a new section.
				section = writeDocData(document, section, reader.getSubStreamReader());
				break;
			}
		}
		
		// Finalizes the last open paragraph and clears marker state so the next generate call does
		// not append to or restyle stale objects.
		closePrevParagraph();
		isMarkerStarted = false;
		markerText = null;
		
		return section;
	}
	
	/**
	 * Вспомогательный класс для хранения описания шрифта (стиля текста)
	 *
	 */
	private static class TextStyle
	{
		int id; 
		private Font font = new Font();			// результирующий инстанс шрифта
		ClientFont clientFont = new ClientFont();	// шрифт до преобразования в Font (описывается как в исходной структуре)
		/**
		 * Same transparent value that writeTableItem uses for an unset table background.
		 */
		int background = 0x1FFFFFFF;	// прозрачный
		/**
		 * Set by tag 7 in readTextStyles. When it is set, getFont keeps only bit 0x04 of the
		 * style; for example, style 0x07 becomes 0x04.
		 */
		boolean jump = false; 
				
		public TextStyle(int id)
		{
			this.id = id;
		}
		
		/**
		 * Rebuilds the one cached Font from clientFont on every call and returns that same
		 * instance. The black-and-white setColor(0) in the writers therefore changes the shared
		 * font until its next rebuild.
		 */
		public Font getFont()
		{
			if (font == null) 
				font = new Font();
			
			font.setName(clientFont.getName());
			font.setSize(clientFont.getSize());
			
			int tmpStyle = clientFont.getStyle();
			
			if (jump)
				tmpStyle &= 0x04; 
			
			font.setStyle(tmpStyle); 
			font.setColor(clientFont.getColor());
			
			return font;
		}
	}	
	
	/**
	 * Вспомогательный класс для описания стиля параграфа
	 *
	 */
	private static class ParagraphStyle
	{
		int id; 
		/**
		 * Codes: 1 is right, 2 is center, 3 is width, and anything else is left. Paragraphs apply
		 * only the top and bottom margins, and tables only the bottom margin.
		 */
		int align = 0;
		int topMargin = 0;
		int bottomMargin = 0;
		int leftMargin = 0;
		int rightMargin = 0;
		
		public ParagraphStyle(int id)
		{
			this.id = id;
		}				
	}
	
	/**
	 * Вспомогательный класс для хранения описания уровня многоуровневого списка
	 *
	 */
	private static class ListStyleLevel
	{
		/**
		 * writeMarkerItem handles only type 0, which uses formatString, and type 3, which is
		 * numbered; other types give an empty marker.
		 */
		int type;					// тип уровня (неупорядоченный список, порядковые номера сквозные, порядковые номера в пределах раздела)		
		String formatString;		// форматная строка (для неупорядоченного списка)
		/**
		 * Acts as the running counter for type-3 numbering and is changed by every numbered marker
		 * at this level.
		 */
		int start = 0;				// начальное значение
		
		public ListStyleLevel(int type)
		{
			this.type = type;
		}
	}
	
	/**
	 * Вспомогательный класс для хранения описания многоуровневого списка
	 *
	 */
	private static class ListStyle
	{		
		int id;
		String name;
		/**
		 * Indexed by the marker's level value; a level beyond the list's size produces no marker
		 * text.
		 */
		ArrayList<ListStyleLevel> levels = new ArrayList<ListStyleLevel>();
		
		public ListStyle(int id)
		{
			this.id = id;
		}
	}
	
	/**
	 * Keyed by style id. A later style with the same id replaces the earlier one, and the maps are
	 * never cleared, so styles and list counters persist across generate calls.
	 */
	private final HashMap<Integer, TextStyle> textStyles = new HashMap<Integer, TextStyle>();
	private final HashMap<Integer, ParagraphStyle> paragraphStyles = new HashMap<Integer, ParagraphStyle>();
	private final HashMap<Integer, ListStyle> listStyles = new HashMap<Integer, ListStyle>();
	
	private void readStyles(TaggedReader reader) throws IOException, TaggedReaderException
	{
		// Tag 1 holds text styles, tag 2 paragraph styles and tag 3 list styles; other tags are
		// skipped.
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				readTextStyles(reader.getStreamReader());
				break;
			case 2:
				readParagraphStyles(reader.getStreamReader());
				break;
			case 3:
				readListStyles(reader.getStreamReader());
				break;
			}
		}		
	}
	
	private DocSection writeDocData(Document document, DocSection section, TaggedReader reader) throws IOException, TaggedReaderException, InformException
	{
		// Items are written in stream order into the current section. Only a page break (tag 8)
		// replaces the section, and later items then go to the new one.
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				writeTextItem(document, section, reader.getSubStreamReader());
				break;
			case 4:
				writeHypertextItem(document, section, reader.getSubStreamReader());
				break;				
			case 3:
				writePictureItem(document, section, reader.getSubStreamReader());
				break;
			case 5:
				writeTableItem(document, section, reader.getSubStreamReader());				
				break;
			case 6:
				writeTabItem(document, section, reader.getSubStreamReader());
				break;
			case 8:
				section = writePageBreakItem(document, section);
				break;
			case 7:
				writeMarkerItem(document, section, reader.getSubStreamReader());
				break;
			}
		}
		
		return section;
	}

	private void readTextStyles(TaggedReader reader) throws IOException, TaggedReaderException
	{
		// A style starts at tag 4 with its id; tags 1, 2 and 7 then fill it until the next tag 4
		// stores it. The last style is stored after the loop, so tag 4 must come before any
		// property tag.
		TextStyle style = null;
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				style.clientFont.load(reader.getRaw());
				break;
			case 2:
				style.background = reader.getInt();
				break;
			case 4:
				if (style != null) textStyles.put(style.id, style);
				style = new TextStyle(reader.getInt());
				break;
			case 7:
				style.jump = true;
				break;
			}
		}
		if (style != null) textStyles.put(style.id, style);
	}
	
	private void readParagraphStyles(TaggedReader reader) throws IOException, TaggedReaderException
	{
		// Same scheme as text styles, except that tag 9 opens each style and carries its id.
		ParagraphStyle style = null;
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				style.align = reader.getInt();
				break;
			case 2:
				style.leftMargin = reader.getInt();
				break;
			case 3:
				style.rightMargin = reader.getInt();
				break;
			case 4:
				style.topMargin = reader.getInt();
				break;
			case 5:
				style.bottomMargin = reader.getInt();
				break;
			case 9:
				if (style != null) paragraphStyles.put(style.id, style);
				style = new ParagraphStyle(reader.getInt());
				break;
			}
		}
		if (style != null) paragraphStyles.put(style.id, style);
	}
	
	private void readListStyles(TaggedReader reader) throws IOException, TaggedReaderException
	{
		ListStyle style = null;
		boolean std = false;
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				if (style != null) listStyles.put(style.id, style);
				style = new ListStyle(reader.getInt());
				break;
			case 2:
				if (style != null) style.name = reader.getAnsi();
				break;
			case 3:
				{
					if (style == null) break;
					
					TaggedReader subReader = reader.getStreamReader();
					ListStyleLevel level = null;
					while (subReader.getNextTag() != 0)
					{
						switch (subReader.getCurrentTag())
						{
						case 1:
							level = new ListStyleLevel(subReader.getInt());
							style.levels.add(level);
							break;
						case 2:
							if (level != null) level.formatString = subReader.getString();								
						}
					}
				}
				break;
			case 4:
				std=true;
				break;
			}
		}
		if (style != null) listStyles.put(style.id, style);
	}
			
	private void closePrevParagraph()
	{
		// prepareStore finalizes the paragraph. The reference is cleared so that text outside a
		// table needs a new paragraph before more runs are added.
		if (paragraph != null) paragraph.prepareStore();
		paragraph = null;
		if (isPrgrStarted) isPrgrStarted = false;
	}
	
	private void closePrevParagraphAndStartNew(Document document, DocSection section, int paraNo)
	{
		// A new paragraph ends any marker run, so later text runs no longer restyle the previous
		// paragraph's marker.
		if (isMarkerStarted)
		{
			isMarkerStarted = false;
			markerText = null;
		}
		
		closePrevParagraph();
		
		// An unknown paraNo falls back to an all-zero style: left aligned with zero margins.
		ParagraphStyle parStyle = paragraphStyles.get(paraNo);
		// если не удалось получить параметры стиля, то создаем пустую заглушку
		if (parStyle == null) 
		{
			parStyle = new ParagraphStyle(0);
			paragraphStyles.put(0, parStyle); 
		}
		
		paragraph = section.appendParagraph();
		
		// установим выравнивание
		switch(parStyle.align)
		{
		case 1: 
			paragraph.align(HorizontalAlign.RIGHT); 
			break;
		case 2: 
			paragraph.align(HorizontalAlign.CENTER);
			break;
		case 3: 
			paragraph.align(HorizontalAlign.WIDTH);
			break;
		default: 
			paragraph.align(HorizontalAlign.LEFT); 
			break;
		}
		
		// установим margins
		paragraph.marginBottom(parStyle.bottomMargin);
		paragraph.marginTop(parStyle.topMargin);
		//TODO поддержка в клиенте установки других margins 
		isPrgrStarted = true;
	}
				
	private void applyCellStyle(int paraNo)
	{
		// TODO поддержка в клиенте установки стилей ячеек
	}
	
	private void writeTableData(Document document, DocSection section, TaggedReader reader, int tBgColor, int tBrColor) throws IOException, TaggedReaderException, InformException
	{
		// содержимое ячеек таблицы не обрабатывается
	}
	
	private void writeTableItem(Document document, DocSection section, TaggedReader reader) throws IOException, TaggedReaderException, InformException
	{
		// A table is added straight to the section, so any open paragraph is closed first; a
		// nested table raises an InformException.
		closePrevParagraph();
		
		if (isTableStarted) throw new InformException("Попытка вставки таблицы в таблицу");
		
		int rows = 0;
		int cols = 0;
		int bgColor = 0x1FFFFFFF;
		int brColor = 0x00000000;
		int paraNo = 0;
		
		table = section.addTable(null);
		isTableStarted=true;
		
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				rows = reader.getInt();
				// Tag 1 appends that many rows, each marked as generated, and tag 2 appends that
				// many columns.
				for (int r=0; r < rows; r++)
				{
					table.appendRow().setGenerated();		// пометим все строки как автоматически созданные
					// TODO считаем, что высота строки будет устанавливаться автоматически в зависимости от содержимого
				}
				//TODO возможно тут стоит задать какой-то высоты всем строкам???					
				break;
			case 2:
				cols = reader.getInt();
				for (int c=0; c < cols; c++)
					table.appendColumn();
				break;
			case 4:
				// The cell-data handler receives only the colors read before tag 4, so tags 11 and
				// 12 have to come first to reach it.
				writeTableData(document, section, reader.getSubStreamReader(), bgColor, brColor);
				break;
			case 6:
				paraNo = reader.getInt();
				break;
			case 11:
				bgColor = reader.getInt();
				// For example, -1 becomes 0x1FFFFFFF (transparent). Border colors below zero
				// become 0, which is black.
				if (bgColor < 0) bgColor = 0x1FFFFFFF; // если bgColor отрицательный или неустановленный, то прозрачный
				table.setColor(bgColor);
				break;
			case 12:
				brColor = reader.getInt();
				if (brColor < 0) brColor = 0x00000000; // если brColor отрицательный или неустановленный, то черный
				break;				
			}
		}
		
		// Alignment comes from the tag-6 paragraph style using the same code mapping as
		// paragraphs; default cell margins are applied.
		ParagraphStyle parStyle = paragraphStyles.get(paraNo);
		// если не удалось получить параметры стиля, то создаем пустую заглушку
		if (parStyle == null) 
		{
			parStyle = new ParagraphStyle(0);
			paragraphStyles.put(0, parStyle); 
		}
		
		// установим выравнивание
		switch(parStyle.align)
		{
		case 1: 
			table.setAlign(HorizontalAlign.RIGHT); 
			break;
		case 2: 
			table.setAlign(HorizontalAlign.CENTER);
			break;
		case 3: 
			table.setAlign(HorizontalAlign.WIDTH);
			break;
		default: 
			table.setAlign(HorizontalAlign.LEFT); 
			break;
		}
		
		TableMargins cellMargins = new TableMargins();
		cellMargins.update();
		table.setCellMargins(cellMargins);
		
		// установим margins
		table.bottomMargin(parStyle.bottomMargin);		
		table.prepareStore();		
		
		// Clearing the table and the flag after prepareStore ends table mode. Writers then go back
		// to using paragraphs instead of cell.
		table = null;
		isTableStarted=false;
	}
	
	private void writeMarkerItem(Document document, DocSection section, TaggedReader reader) throws IOException, TaggedReaderException
	{
		int styleNo = 0;
		int paraNo = 0;
		int level = 0;
		int start = 1;
		boolean startIsSet = false;
		boolean markerRestart = false;
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				styleNo = reader.getInt();
				break;
			case 2:
				level = reader.getInt();
				break;
			case 3:
				start = reader.getInt();
				startIsSet = true;
				break;
			case 4:
				markerRestart = true;
				break;
			case 5:
				paraNo = reader.getInt();
				break;
			}
		}
		
		// Inside a table the marker goes into the current cell. Outside one, a new paragraph is
		// opened first and the marker becomes its first run.
		Container container = cell; // по умолчанию контейнером является ячейка
		
		if (!isTableStarted) 
		{
			closePrevParagraphAndStartNew(document, section, paraNo);
			container = paragraph; // если не находимся в таблице, то контейнером является абзац, который готовим
		} else applyCellStyle(paraNo); 
		
		markerText = container.addText();
		String text = "";

		// найдем стиль списка, в соответствие которму следует оформить маркер
		for (ListStyle ls : listStyles.values())
		if (ls.id == styleNo && ls.levels.size() > level)
		{
			ListStyleLevel styleLevel = ls.levels.get(level);
			switch (styleLevel.type)
			{
			case 0:
				text = styleLevel.formatString;
				break;
			case 3:
				if (!startIsSet && !markerRestart)
					styleLevel.start++;
				else 
					styleLevel.start = start;
				text = styleLevel.start + ".";
				break;
			}				
		}
		
		markerText.setText(text);
		// While this flag is set, text runs restyle the marker, and an empty text run is dropped
		// instead of becoming a line break.
		isMarkerStarted = true;		
	}
	
	private void writeTabItem(Document document, DocSection section, TaggedReader reader) throws IOException, TaggedReaderException
	{
		// The default of -1 matches no stored style, so the fallback style applies when tag 3 is
		// missing.
		int paraNo = -1;
		boolean isLast = false;
		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 3:
				paraNo = reader.getInt();
				break;						
			case 4:
				isLast = true;
				break;
			}
		}
		
		// When isLast is set outside a table, a new paragraph is opened before the tab character
		// is added.
		if (isLast && !isTableStarted)
			closePrevParagraphAndStartNew(document, section, paraNo);
		
		DocText documentText;
		if (isTableStarted)
		{
			applyCellStyle(paraNo);
			documentText = cell.addText();
		}
		else
			documentText = paragraph.addText();
		documentText.setText("\t");
	}

	private DocSection writePageBreakItem(Document document, DocSection section) 
	{
		// The new section copies the scale, XLS-scale and grid flags from the current section and
		// takes the document's root page settings.
		short scale = section.getScale();
		boolean useScale = section.isUseXlsScale();
		boolean gridNotShow = section.getGridNotShow();

		PageSettings p = document.getRootPageSettings();
		
		section = document.appendSection();
		section.setPageSettings(p);
		section.setScale(scale);
		section.setUseXlsScale(useScale);
		section.setGridNotShow(gridNotShow);

		return section;
		//TODO Проверить, что в итоге выкатится нужный page size
	}

	private void writeTextItem(Document document, DocSection section, TaggedReader reader) throws IOException, TaggedReaderException
	{
		String text = "";
		int styleNo = 0;
		int paraNo = 0;
		boolean isLast = false;

		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 1:
				text = reader.getString();
				break;						
			case 3:
				paraNo = reader.getInt();
				break;						
			case 4:
				isLast = true;
				break;
			case 2:
				styleNo = reader.getInt();
				break;

			}
		}
		
		// Non-empty text is kept as is. Empty text is either dropped during a marker or written as
		// a line break.
		if (text.isEmpty()) // не пишем пустых элементов
		{
			if (isMarkerStarted) return; // пустой текст допустим, если это текст маркера списка
			text = "\n"; // иначе заменяем его просто переносом строки
		}

		TextStyle textStyle = textStyles.get(styleNo);
		
		if (textStyle == null) 
		{ // всегда должен быть стиль, но если не нашли, то подстановка стиля по-умолчанию
			textStyle = new TextStyle(0); 
			textStyles.put(0, textStyle);
		}

		// The style's background value is what is passed to setColor on the run and the marker.
		int txtColor = textStyle.background;			
        Font txtFont = textStyle.getFont();
		        
		// B&W
        if (document.getUseBlackAndWhite())
        {
			txtColor = 0x1fffffff; // прозрачный
            // Black-and-white mode forces a transparent background and sets color 0 on the shared
            // Font instance.
            if (txtFont != null) txtFont.setColor(0); // черный
        }
		        
        // маркеру списка назначаем шрифт и цвет текущего прогона текста
        if (isMarkerStarted && markerText != null)
        {
        	// Every run added while a marker is active reapplies its style, so the marker ends up
        	// with the style of the last such run.
        	markerText.setFont(txtFont);
        	markerText.setColor(txtColor);        	
        }
		           
		// Marker styling happens first, so a run that opens a new paragraph still styles the
		// previous marker before closePrevParagraphAndStartNew clears the marker state.
		if (isLast && !isTableStarted)
			closePrevParagraphAndStartNew(document, section, paraNo);
			
		DocText documentText;
		if (isTableStarted)
		{
			applyCellStyle(paraNo);
			documentText = cell.addText();
		}
		else
			documentText = paragraph.addText();
	        		
        documentText.setFont(txtFont);
        documentText.setColor(txtColor);
        documentText.setText(text);
	}

	/**
	 * Writes only the caption as styled text, using its own tag numbers. Unlike plain text, an
	 * empty caption is still added and the marker is not restyled.
	 */
	private void writeHypertextItem(Document document, DocSection section, TaggedReader reader) throws IOException, TaggedReaderException, InformException
	{
		String caption = "";
		int styleNo = 0;
		int paraNo = 0;
		boolean isLast = false;

		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 4:
				caption = reader.getString();
				break;
			case 6:
				paraNo = reader.getInt();
				break;						
			case 7:
				isLast = true;
				break;	
			case 8:
				styleNo = reader.getInt();
				break;
			}
		}

		if (isLast && !isTableStarted)
			closePrevParagraphAndStartNew(document, section, paraNo);

		TextStyle textStyle = textStyles.get(styleNo);
		if (textStyle == null) 
		{ // всегда должен быть стиль, но если не нашли, то подстановка стиля по-умолчанию
			textStyle = new TextStyle(0);
			textStyles.put(0, textStyle);
		}
		
		DocText documentText;
		if (isTableStarted)
		{
			applyCellStyle(paraNo);
			documentText = cell.addText();
		}
		else
			documentText = paragraph.addText();
			
		int txtColor = textStyle.background;			
        Font txtFont = textStyle.getFont();
		        
		// В&W проверка
        if (document.getUseBlackAndWhite())
        {
			txtColor = 0x1fffffff; // прозрачный
            txtFont.setColor(0); // черный
        }
		        
        documentText.setFont(txtFont);
        documentText.setColor(txtColor);
        documentText.setText(caption);
	}
	
	/**
	 * Tag 5 holds inline image bytes and tag 151 a node id. A non-zero node id replaces the inline
	 * content with the node's content.
	 */
	private void writePictureItem(Document document, DocSection section, TaggedReader reader) throws IOException, TaggedReaderException, InformException
	{
		double pictNodeId = 0;
		int imageHeight = 0;
		int imageWidth = 0; 
		int paraNo = 0;
		boolean isLast = false;
		byte[] imageContent = null;

		while (reader.getNextTag() != 0)
		{
			switch (reader.getCurrentTag())
			{
			case 151:
				pictNodeId = reader.getDouble();
				break;
			case 2:
				imageHeight = reader.getInt();
				// Sizes are capped at 2048 px per side before conversion.
				if (imageHeight > 2048) imageHeight = 2048;
				break;
			case 3:
				imageWidth = reader.getInt();
				if (imageWidth > 2048) imageWidth = 2048;
				break;
			case 5:
				imageContent = reader.getRaw();
				// TODO вот это надо протестировать 
				// проверить, как хранятся файлы-изображения, которые идентифицируются непосредственно содержимым
				break;
			case 6:
				paraNo = reader.getInt();
				break;						
			case 7:
				isLast = true;
				break;	
			}
		}			
		
		if (isLast && !isTableStarted)
			closePrevParagraphAndStartNew(document, section, paraNo);
			
		DocImage docImage;
		if (isTableStarted)
		{
			applyCellStyle(paraNo);
			docImage = cell.addImage();
		}
		else
			docImage = paragraph.addImage();
		
		// пиксели (96 dpi) в миллиметры
		docImage.setWidth(((double)imageWidth * 25.4)/96.0);
        // Sizes are converted at 96 dpi: 96 px becomes 25.4 mm, and the 2048 px cap becomes about
        // 541.9 mm.
        docImage.setHeight(((double)imageHeight * 25.4)/96.0);
        if (pictNodeId != 0) imageContent = MtdEngine.getNodeContent(pictNodeId);
        docImage.setImageContent(imageContent);
	}

	/**
	 * datasourceId and fieldIdPath come from tags 41 and 42 and are resolved in afterLoad. nodeId
	 * comes from tag 40 and is used only when no field resolves.
	 */
	private int datasourceId = 0;
	private int[] fieldIdPath = null;
	private Dataset datasource = null;
	private DatasetField field = null;
	private double nodeId = 0;
		
	/**
	 * Reported through getOutputRegion and getOutputRegionPages.
	 */
	int outputRegion = 0;
	int outputRegionPages = 0;
	
	/**
	 * Parsing state shared by the writer methods during a single load; loadFromRawData resets the
	 * paragraph and marker state at its end.
	 */
	private boolean isPrgrStarted = false;	// флаг начатости парагафа		
	private boolean isTableStarted = false;	// флаг начатости таблицы
	private boolean isMarkerStarted = false; // флаг начатости маркера (записи начальной части маркера списка)
	
	// контейнеры для записи объектов в дерево документа
	DocParagraph paragraph = null;
	/**
	 * Set only during writeTableItem. While isTableStarted is true, the writers add content to
	 * cell instead of paragraph.
	 */
	DocTable table = null;
	DocCell cell = null;
	/**
	 * The current paragraph's marker run, which later runs restyle until a new paragraph starts.
	 */
	DocText markerText = null;
}
