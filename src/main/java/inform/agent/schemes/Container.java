/*
 * Represents a container shape that keeps its lock, resize, margin, category filters, headings and
 * list settings in one nested tagged block under tag 2, read by readExtraTagged and written by
 * writeExtraTagged. Category text lives in that block rather than in the inherited category
 * output. Heading ids and edges are stored as adjacent tag pairs. Any other tag is passed on to
 * the superclass.
 */
package inform.agent.schemes;

import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Container extends GraphicBlock {
	
	/**
	 * Only the first heading counts here; a null or empty heading list gives 0, the same value
	 * that the tagged data treats as no heading id.
	 */
	public double getHeadingId() {
		if (Headings==null || Headings.isEmpty())
			return 0;
		else
			return Headings.get(0).id;
	}
	public byte getHeadingEdge() {
		if (Headings==null || Headings.isEmpty())
			return 0;
		else
			return Headings.get(0).edge;
	}
	
	boolean Locked = false;
	/**
	 * Defaults matter for saving: Margin 0, AutomaticResize 1, ListAlignment 0 and ListDirection 2
	 * are left out of the output, so a reader starting from these initializers gets them back.
	 */
	double Margin = 0;
	byte AutomaticResize = 1;
	byte ListAlignment = 0;
	byte ListDirection = 2;
	String RequiredCategories;
	String ExcludedCategories;
	boolean AsList = false;
	String ListRequiredCategories;
	String ListExcludedCategories;
	/**
	 * Relationship ids giving list order, kept in read order and written only while AsList is set.
	 */
	DoubleList OrderRelationshipIds = new DoubleList(0);
	
	public static class HeadingContainer {
		public double id = 0;
		public byte edge = 0;
	}
	
	/**
	 * Stays null until the first nonzero heading id is read.
	 */
	List<Container.HeadingContainer> Headings;
		
	public @Override int shapeType() {
		return 232;
	}
	
	private static final int TAG_LOCKED = 1;
	private static final int TAG_AUTOMATIC_RESIZE = 2;
	private static final int TAG_CATEGORIES = 3;
	private static final int TAG_REQUIRED_CATEGORIES = 4;
	private static final int TAG_EXCLUDED_CATEGORIES = 5;
	private static final int TAG_LIST = 6;
	private static final int TAG_LIST_REQUIRED_CATEGORIES = 7;
	private static final int TAG_LIST_EXCLUDED_CATEGORIES = 8;
	private static final int TAG_LIST_ALIGNMENT = 9;
	private static final int TAG_LIST_DIRECTION = 10;
	private static final int TAG_RELATION_ID = 11;
	private static final int TAG_HEADING_ID = 12;
	private static final int TAG_HEADING_EDGE = 13;
	private static final int TAG_MARGIN = 14;
	
	protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
		switch (tag) {
		case 2: // nested block with the container properties
			// Index of the heading created by the last nonzero id tag. An edge tag updates only
			// that heading and then resets this to -1, so a second edge without a new id is
			// dropped.
			int headingsIndex = -1;
			TaggedReader subReader = reader.getStreamReader();
			while(subReader.next()) {
				switch (subReader.getCurrentTag()) {
				case TAG_LOCKED:
					Locked = true;
					break;
				case TAG_AUTOMATIC_RESIZE:
					AutomaticResize = subReader.getByte();
					break;
				case TAG_CATEGORIES:
					Categories = subReader.getString();
					break;
				case TAG_REQUIRED_CATEGORIES:
					RequiredCategories = subReader.getString();
					break;
				case TAG_EXCLUDED_CATEGORIES:
					ExcludedCategories = subReader.getString();
					break;
				case TAG_LIST:
					AsList = true;
					// Clears the order so the relation ids that follow start fresh; the writer
					// puts this tag before the ids, so ids read after it are kept.
					OrderRelationshipIds.clear();
					break;
				case TAG_LIST_REQUIRED_CATEGORIES:
					ListRequiredCategories = subReader.getString();
					break;
				case TAG_LIST_EXCLUDED_CATEGORIES:
					ListExcludedCategories = subReader.getString();
					break;
				case TAG_LIST_ALIGNMENT:
					ListAlignment = subReader.getByte();
					break;
				case TAG_LIST_DIRECTION:
					ListDirection = subReader.getByte();
					break;
				case TAG_RELATION_ID:
					OrderRelationshipIds.add(subReader.getDouble());
					break;
				case TAG_HEADING_ID:
					double v = subReader.getDouble();
					// An id of 0 creates no heading, which matches the writer, since it never
					// emits zero ids.
					if (v!=0) {
						HeadingContainer h = new HeadingContainer();
						h.id = v;
						if (Headings==null)
							Headings = new ArrayList<>();
						headingsIndex = Headings.size();
						Headings.add(h);
					}
					break;
				case TAG_HEADING_EDGE:
					if (Headings!=null && headingsIndex>=0 && headingsIndex < Headings.size()) {
						Headings.get(headingsIndex).edge = subReader.getByte();
						headingsIndex = -1;
					}
					break;
				case TAG_MARGIN:
					Margin = subReader.getDouble();
					break;
				}
			}
			
			break;
		default:
			super.readExtraTagged(parser, reader, tag);
			break;
			
		}
	}
	
	@Override
	synchronized void writeCategoriesTagged(TaggedWriter writer) throws IOException {
		//categories are written in writeExtraTagged()
	}
	
	protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
		super.writeExtraTagged(writer);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		if (Locked)
			w.putEmpty(TAG_LOCKED);
		if (AutomaticResize!=1)
			w.putInt08(TAG_AUTOMATIC_RESIZE, AutomaticResize);
		if (Margin!=0)
			w.putDouble(TAG_MARGIN, Margin);
		if (Categories!=null && !Categories.isEmpty())
			w.putString(TAG_CATEGORIES, Categories);
		// The plain required and excluded categories are written only outside list mode, and the
		// list variants only inside it, so values of the inactive mode are dropped on save.
		if (!AsList) {
			if (RequiredCategories!=null && !RequiredCategories.isEmpty())
				w.putString(TAG_REQUIRED_CATEGORIES, RequiredCategories);
			if (ExcludedCategories!=null && !ExcludedCategories.isEmpty())
				w.putString(TAG_EXCLUDED_CATEGORIES, ExcludedCategories);
		}
		if (Headings!=null) {
			for (HeadingContainer h : Headings) {
				// A heading with id 0 is skipped along with its edge. An edge is written right
				// after its id so the reader can pair the two through headingsIndex.
				if (h.id!=0) {
					w.putDouble(TAG_HEADING_ID, h.id);
					if (h.edge != 0) 						
						w.putInt08(TAG_HEADING_EDGE, h.edge);
				}
			}
		}
		if (AsList) {
			w.putEmpty(TAG_LIST);
			if (ListRequiredCategories!=null && !ListRequiredCategories.isEmpty())
				w.putString(TAG_LIST_REQUIRED_CATEGORIES, ListRequiredCategories);
			if (ListExcludedCategories!=null && !ListExcludedCategories.isEmpty())
				w.putString(TAG_LIST_EXCLUDED_CATEGORIES, ListExcludedCategories);
			if (ListAlignment!=0)
				w.putInt08(TAG_LIST_ALIGNMENT, ListAlignment);
			if (ListDirection!=2)
				w.putInt08(TAG_LIST_DIRECTION, ListDirection);
			int cnt = OrderRelationshipIds.size();
			for (int i=0; i<cnt; i++)
				w.putDouble(TAG_RELATION_ID, OrderRelationshipIds.get(i));
		}
		
		w.flush();
		if (os.size()>1)
			writer.putRaw(2, os);
		
	}

}
