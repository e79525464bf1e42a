/*
 * Serializes a tab element: only fields that differ from their defaults go into a nested tagged
 * buffer, which is written under tag 6 followed by raw tag 0xCA, and only if anything was put in
 * it.
 */
package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

/**
 * <p/>
 * Вкладка документа.
 */
public class TabItem extends CustomItem
{
		/**
		 * Идентификатор стиля текста вкладки.
		 */
		public int textStyleNo = 0;

		/**
		 * @return идентификатор стиля вкладки
		 */
		@Override
		public int styleNo()
		{
				return -12;
		}

		@Override
		public void store(TaggedWriter out) throws Throwable
		{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TaggedWriter sout = new TaggedWriter(os);

				if (textStyleNo != 0)
						sout.putInt32(2, textStyleNo);
				if (paraNo != 0)
						sout.putInt32(3, paraNo);
				// An item that does not continue the previous one gets tag 5 when br() holds,
				// otherwise tag 4.
				if (!sameAsPrev())
				{
						if (br())
								sout.putEmpty(5);
						else
								sout.putEmpty(4);
				}

				sout.flush();
				if (os.size() > 0)
				{
						out.putEmpty(6);
						out.putRaw(0xCA, os);
				}
		}
}
