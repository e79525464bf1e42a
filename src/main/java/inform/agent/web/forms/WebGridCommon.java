/*
 * Renders the head and foot sections of an HTML grid table. generateHeader walks a tree of column
 * captions, keeping only the visible ones. It groups them by depth into one row per level. Leaf
 * captions get a rowspan that reaches the bottom row, and group captions get a colspan equal to
 * their visible leaf count. generateFooter writes one tr per visible footer row, optionally
 * preceded by a skeleton row, and folds each row's leading unbound cells into one caption cell.
 * Footer cells take their data type and format from their own tags or, when bound to a datasource
 * field, from the Resolver.
 */
package inform.agent.web.forms;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.forms.expr.JsExpression;
import inform.common.Base64BinString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WebGridCommon {
	
	/**
	 * A node in the header caption tree; a caption with no visible children is rendered as a leaf
	 * column.
	 */
	public interface ColumnCaption {
		int id();
		
		boolean getVisible();
		String captionText();
		
		void appendCaptionStyles(HtmlWriter writer, Resolver resolver) throws IOException;
		Iterator<ColumnCaption> childrenIterator();
	}
	
	public static final String REQUIRE = "WebGridCommon";

	/**
	 * The annotation maps child collection type 509 to Row, and Row maps type 510 to Cell, so the
	 * loaded footer is a two-level tree of rows and cells.
	 */
	@WebControlContainer.ContainsChildren(type=509, cls=Footer.Row.class) //tag for the collection
	public static class Footer extends WebControlContainer {
		public Footer(int id, WebControlContainer parent) {
			super(id, parent, true);

		}
		
		@WebControlContainer.ContainsChildren(type=510, cls=Row.Cell.class)
		public static class Row extends WebControlContainer {
			public Row(int id, WebControlContainer parent) {
				super(id, parent, true);
			}
			
			public static class Cell extends WebControl implements DatasourceUsage {
				public Cell(int id, WebControlContainer parent) {
					super(id, parent, true);
				}
				
				/**
				 * column id (column the cell belongs to)
				 */
				int columnId;
				
				/**
				 * Datasource id; with fpath it forms the binding that hasdb checks in
				 * generateFooter.
				 */
				int dsid;
				/**
				 * Field path inside the datasource, decoded from the raw tag bytes.
				 */
				int fpath[];
				
				/**
				 * generic data type id
				 */
				int dataType;
				/**
				 * Zero means no format was set, so generateFooter asks the resolver for one when
				 * the cell is bound to a field.
				 */
				int formatId;
				byte formatOption[];
				
				/**
				 * null if no expression is used
				 */
				JsEvaluator expression;
				
				@Override
				public void appendUsedDirectoriesTo(Scanner out) throws IOException {
					// Registers the direct field binding first, then every field the compiled
					// expression reads.
					out.append(this, dsid, fpath);
					if (expression != null)
						expression.appendUsedDirectoriesTo(this, out);
				}
				static final int TAG_WF_GRID_FOOTER_CELL_COLUMN_ID = 0x28;
				static final int TAG_WF_GRID_FOOTER_CELL_DATASOURCE = 0x29;
				static final int TAG_WF_GRID_FOOTER_CELL_FIELD = 0x2A;
				static final int TAG_WF_GRID_FOOTER_CELL_DATA_TYPE = 0x2B;
				static final int TAG_WF_GRID_FOOTER_CELL_EXPRESSION = 0x2C;
				static final int TAG_WF_GRID_FOOTER_CELL_FORMAT = 0x30;
				static final int TAG_WF_GRID_FOOTER_CELL_FORMAT_OPTION = 0x31;

				@Override
				protected void loadTag(TaggedReader reader) throws IOException {
					switch(reader.getCurrentTag()) {
						case TAG_WF_GRID_FOOTER_CELL_COLUMN_ID:
							columnId = reader.getInt();
							break;
						case TAG_WF_GRID_FOOTER_CELL_DATASOURCE:
							dsid = reader.getInt();
							break;
						case TAG_WF_GRID_FOOTER_CELL_FIELD:
							// The raw tag payload is read as little-endian ints, one per path
							// step.
							fpath = LittleEndian.toIntArray(reader.getRaw());
							break;
						case TAG_WF_GRID_FOOTER_CELL_DATA_TYPE:
							dataType = reader.getInt();
							break;
						case TAG_WF_GRID_FOOTER_CELL_EXPRESSION:
							// Compiled once at load time from the nested tag stream; stays null
							// when the tag is absent.
							expression = JsExpression.loadAndCompile(reader.getStreamReader());
							break;
						case TAG_WF_GRID_FOOTER_CELL_FORMAT:
							formatId = reader.getInt();
							break;
						case TAG_WF_GRID_FOOTER_CELL_FORMAT_OPTION:
							formatOption = reader.getRaw();
							break;
						default:
							// Tags not specific to a footer cell go to the base control, which
							// handles the common properties.
							super.loadTag(reader);
					}
				}
			}
		}
	}
	
	/**
	 * Per-caption layout result of walk: colspan is the visible leaf count below the caption, and
	 * leaf is true exactly when that count is zero.
	 */
	private static class ColumnCaptionInfo {
		final ColumnCaption c;
		final int colspan;
		final boolean leaf;
		
		ColumnCaptionInfo(ColumnCaption c, int colspan, boolean leaf) {
			this.c = c;
			this.colspan = colspan;
			this.leaf = leaf;
		}
	}

	public static void generateHeader(HtmlWriter writer, Resolver resolver, Iterator<? extends ColumnCaption> columns, boolean genci) throws IOException {
		writer.tag("thead");
		
		// Index in this list is the caption depth, so levels.size() is the number of header rows.
		List<Collection<ColumnCaptionInfo>> levels = new ArrayList<>(); //going deep to height, from left to right. Each level is a row
		walk(columns, 0, levels);
		
		int maxdepth = levels.size();
		int lidx = 0;
		
		StringBuilder cls = new StringBuilder();
		
		for (Collection<ColumnCaptionInfo> l : levels) {
			writer.tag("tr");
			// The row-index column cell appears only in the first row and spans every header row.
			if (genci && lidx == 0) {
				writer.tag("th").attr("class", "ci").attr("rowspan", maxdepth).tag("span").end().end();
			}
			for (ColumnCaptionInfo c : l) {
				writer.tag("th");
				cls.setLength(0);
				if (c.leaf) {
					final int cid = c.c.id();
					writer.attr("data-colid", cid);
					cls.append("c").append(cid);
					
					// Leaves stretch down to the last row; e.g. with maxdepth 3, a leaf at level 1
					// gets rowspan 2, and a leaf on the last level gets none.
					int rs = maxdepth - lidx;
					if (rs != 1) {
						writer.attr("rowspan", rs);
					}
				} else {
					// A group over a single visible leaf needs no colspan attribute.
					if (c.colspan != 1)
						writer.attr("colspan", c.colspan);
				}
				if (cls.length() != 0)
					writer.attr("class", cls);
				
				c.c.appendCaptionStyles(writer, resolver);
				String text = c.c.captionText();
				(Strings.isVoid(text) ? writer.html("&nbsp;") : writer.text(text)).end();
			}
			
			writer.end(); //tr
			++lidx;
		}
		
		writer.end(); //thead
	}
	
	/**
	 * @return number of visible leaf columns under the given captions (a caption without visible children counts as one)
	 */
	private static int walk(Iterator<? extends ColumnCaption> columns, int level, List<Collection<ColumnCaptionInfo>> levels) {
		int result = 0;
		
		// With no visible caption left, it returns 0, which makes the calling parent a leaf and
		// adds no level.
		ColumnCaption cc = poolNextVisible(columns);
		if (cc == null)
			return result;
		
		// Creates the row list for this depth before the first caption is added to it.
		while(levels.size() <= level)
			levels.add(new ArrayList<>());
		
		do {
			int cs = walk(cc.childrenIterator(), level + 1, levels);
			result += cs == 0 ? 1 : cs;
			ColumnCaptionInfo i = new ColumnCaptionInfo(cc, cs, cs == 0);
			levels.get(level).add(i);
		} while((cc = poolNextVisible(columns)) != null);
		
		return result;
	}
	
	/**
	 * Advances the shared iterator past hidden captions, so walk's loop continues from where this
	 * stopped; returns null once the iterator is exhausted.
	 */
	private static ColumnCaption poolNextVisible(Iterator<? extends ColumnCaption> columns) {
		while(columns.hasNext()) {
			ColumnCaption cc = columns.next();
			if (cc.getVisible())
				return cc;
		}
		return null;
	}

	
	
	/**
	 * @param genci generate column with row index
	 * @param genskel generate skeleton row
	 */
	public static void generateFooter(HtmlWriter writer, Resolver resolver, Footer footer, boolean genci, boolean genskel) throws IOException {
		// With no rows at all, no tfoot is written; rows that exist but are all hidden still
		// produce an empty tfoot.
		if (footer.controls.isEmpty())
			return;
		
		writer.tag("tfoot");
		StringBuilder cls = new StringBuilder();
		
		boolean firstrow = true;
		for(WebControl i : footer.controls) {
			
			if (!i.getVisible())
				continue;
			
			// Every footer child is assumed to be a Row, and every row child a Cell, as the
			// container annotations declare.
			Footer.Row r = (Footer.Row)i;

			// The skeleton row is emitted once, from the first visible row, with one blank cell
			// per visible cell, classed by column id.
			if (genskel && firstrow) {
				firstrow = false;

				writer.tag("tr").attr("class", "skel");
				if (genci) {
					writer.tag("td").attr("class", "ci").html("&nbsp;").end();
				}
				for(WebControl j : r.controls) {
					if (!j.getVisible())
						continue;

					Footer.Row.Cell c = (Footer.Row.Cell)j;
					
					writer.tag("td").attr("class", "c" + c.columnId);
					writer.html("&nbsp;");
					writer.end(); //td
				}
				writer.end(); //tr
			}

			writer.tag("tr");
			
			// Counts the leading columns the caption cell will cover, starting at one so the
			// caption also covers the index column.
			int captcols = genci ? 1 : 0;
			boolean empty = true;
			
			for(WebControl j : r.controls) {
				
				if (!j.getVisible())
					continue;
				
				Footer.Row.Cell c = (Footer.Row.Cell)j;
				
				final boolean hasdb = c.hasdb(c.dsid, c.fpath);
				final boolean hasbind = hasdb || c.expression != null;
				
				// Cells are written one by one once a bound cell has appeared; before that,
				// unbound cells only widen the caption. E.g. genci true and cells unbound,
				// unbound, bound, unbound give a caption with colspan 3, the bound cell, then a
				// blank cell.
				if (hasbind || !empty) {
					if (captcols != 0) {
						genThCaption(writer, captcols, r);
						captcols = 0; 
					}
					
					cls.setLength(0);
					cls.append("c").append(c.columnId);
					
					writer.tag("td").attr("class", cls);
					DataType dataType = DataType.getDataTypeById(c.dataType);
					int formatId = c.formatId;
					if (hasbind) {
						if (c.expression != null) {
							writer.attr("data-expression", c.expr2str(c.expression, resolver));
						} else {
							c.appendDataBindingsAsExpressionTo(writer, c.dsid, c.fpath);
						}
	
						if (hasdb) {
							// The resolver fills in only what the cell's own tags left unset.
							if (dataType == DataType.NONE)
								dataType = resolver.resolveDataType(c.dsid, c.fpath);
							if (formatId == 0)
								formatId = resolver.resolveFormatId(c.dsid, c.fpath);
						}
						
						// Text alignment comes from the format built for this data type, format id
						// and option bytes.
						if (dataType != null && dataType != DataType.NONE) {
							Format fmt = FormatManager.createFormat(formatId, dataType, c.formatOption);
							writer.style("text-align", fmt.getAlignment().name().toLowerCase());
							writer.attr("data-datatype", dataType.toInt());
						}
							
						if (formatId != 0) {
							writer.attr("data-format", formatId);
							if (c.formatOption != null)
								writer.attr("data-format-option", Base64BinString.Encode(c.formatOption));
						}
	
					} else {
						writer.html("&nbsp;");
					}
					
					writer.end(); //td
					empty = false;
				} else {
					++captcols;
				}
			}
			
			// If no cell in the row was bound, the caption spans the whole row; e.g. genci false
			// with three unbound cells gives one caption cell with colspan 3.
			if (captcols != 0)
				genThCaption(writer, captcols, r);
			
			writer.end(); //tr
		}

		writer.end(); //tfoot
	}

	/**
	 * Writes a td with class capt that spans captcols columns and shows the row description, or a
	 * non-breaking space when the description is empty.
	 */
	private static void genThCaption(HtmlWriter writer, int captcols, Footer.Row row) throws IOException {
		writer.tag("td").attr("class", "capt").attr("colspan", captcols);
		String text = row.description;
		if (Strings.isVoid(text)) {
			writer.html("&nbsp;");
		} else {
			writer.text(text);
		}
		writer.end();
	}

}
