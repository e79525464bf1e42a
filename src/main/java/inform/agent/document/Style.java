package inform.agent.document;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.utils.ClientFont;

import java.util.ArrayList;

/**
 * <p/>
 * Каталоги стилей абзацев, текста и списков.
 */
public class Style
{
		/**
		 * Имя шрифта по умолчанию.
		 */
		public static final String DEFAULT_FONT_NAME = "Times New Roman";
		/**
		 * Размер шрифта по умолчанию.
		 */
		public static final int DEFAULT_FONT_SIZE = 10;
		/**
		 * Стиль шрифта по умолчанию.
		 */
		public static final int DEFAULT_FONT_STYLE = 0;
		/**
		 * Зарезервированное значение для идентификации стиля текста "Заголовок".
		 */
		public static final int STD_TEXT_STYLE_HEADER = 1;
		/**
		 * Зарезервированное значение для идентификации стиля текста "Подзаголовок".
		 */
		public static final int STD_TEXT_STYLE_SUBHEADER = 2;
		/**
		 * Зарезервированное значение для идентификации стиля текста "Гиперссылка".
		 */
		public static final int STD_TEXT_STYLE_LINK = 4;
		/**
		 * Каталог стилей текста.
		 */
		public ArrayList<Text> textStyles = new ArrayList<Text>();
		/**
		 * Каталог стилей абзаца.
		 */
		public ArrayList<Paragraph> paraStyles = new ArrayList<Paragraph>();
		/**
		 * Каталог списков.
		 */
		public ArrayList<List> listStyles = new ArrayList<List>();

		/**
		 * Стиль текста.
		 */
		public static class Text
		{
				/**
				 * Имя шрифта.
				 */
				String name = DEFAULT_FONT_NAME;
				/**
				 * Размер шрифта.
				 */
				int size = DEFAULT_FONT_SIZE;
				/**
				 * Цвет текста.
				 */
				int color = 0;
				/**
				 * Стиль шрифта.
				 */
				int style = DEFAULT_FONT_STYLE;
				/**
				 * Цвет фона
				 */
				int background = 536870911;
				/**
				 * Признак того, что текст - гиперссылка
				 */
				boolean jump = false;
				/**
				 * Признак стандартного стиля текста
				 */
				boolean standart = false;

				/**
				 * Copies every field, so the target becomes equal to source by equal().
				 */
				public void assign(Text source)
				{
						name = source.name;
						size = source.size;
						color = source.color;
						style = source.style;
						background = source.background;
						jump = source.jump;
						standart = source.standart;
				}

				public boolean equal(Text other)
				{
						return Strings.equals(name, other.name) && size == other.size && color == other.color && style == other.style && background == other.background && jump == other.jump && standart == other.standart;
				}
		}

		/**
		 * Стиль абзаца.
		 */
		public static class Paragraph
		{
				/**
				 * Выравнивание
				 */
				int align = 0;
				/**
				 * Интервал между строками в %
				 */
				int lineSpacing = 100;
				/**
				 * Красная строка относительно левого отступа
				 */
				int firstIndent = 0;
				/**
				 * Левый отступ
				 */
				int leftIndent = 0;
				/**
				 * Правый отступ
				 */
				int rightIndent = 0;
				/**
				 * Тип межстрочного интервала:
				 * <ul>
				 * <li>LSP_SINGLE = 0</li>
				 * <li>LSP_ON_HALF = 1</li>
				 * <li>LSP_TWO_TIMES = 2</li>
				 * <li>LSP_LESS_15 = 3</li>
				 * <li>LSP_MORE_15 = 4</li>
				 * </ul>
				 */
				int lineSpacingType = 0;
				/**
				 * Признак стандартного стиля абзаца
				 */
				boolean standart = false;

				public void assign(Paragraph source)
				{
						align = source.align;
						lineSpacing = source.lineSpacing;
						firstIndent = source.firstIndent;
						leftIndent = source.leftIndent;
						rightIndent = source.rightIndent;
						lineSpacingType = source.lineSpacingType;
						standart = source.standart;
				}

				public boolean equal(Paragraph other)
				{
						return align == other.align && lineSpacing == other.lineSpacing && firstIndent == other.firstIndent && leftIndent == other.leftIndent && rightIndent == other.rightIndent && lineSpacingType == other.lineSpacingType && standart == other.standart;
				}
		}

		/**
		 * Стиль списка.
		 */
		public static class List
		{
				/**
				 * Уровни списка.
				 */
				ArrayList<ListLevel> levels = new ArrayList<ListLevel>();
				/**
				 * Признак использования стандартного стиля оформления списков выполняющим приложением, поумолчанию false.
				 */
				boolean standart = false;
				/**
				 * Имя списка. Доступно в редакторе пользовательского интерфейса, также допустимо указадние такого имени
				 * в возвращаемых для стилизации данных.
				 */
				String styleName;
		}

		/**
		 * Стиль уровня списка.
		 */
		public static class ListLevel
		{
				/**
				 * Выравнивание маркера, используемые значения: 1 - центрирование; 2 - выравнивание по правому краю
				 */
				int markerAlign = 0;
				/**
				 * С какого числа начинается нумерованный список.
				 */
				int startFrom = 1;
				/**
				 * Выступ маркера
				 */
				int markerIndent = 0;
				/**
				 * Красная строка относительно левого отступа
				 */
				int firstIndent = 10;
				/**
				 * Левый отступ
				 */
				int leftIndent = 0;
				/**
				 * Тип списка:
				 * <ul>
				 * <li>0 : список с картинкой</li>
				 * <li>1 : символьный список</li>
				 * <li>2 : списк с арабскими цифрами</li>
				 * <li>3 : список с римскими цифрами</li>
				 * <li>4 : список с буквами</li>
				 * </ul>
				 */
				int type = 0;
				/**
				 * Формат строки используется для списков не с картинками. Она может содержать любой текст,
				 * а также подстановку '%s', вместо какой будет подставлен текущий счетчик с учетом типа списка.
				 * Например, '%s.' можетпривести к '1.' для списка с арабскими цифрами, '(%s - 1)' к '(1 - 1)'
				 * для списка с буквами или символ '&amp;#9679;' в виде &amp;#&lt;код символы&gt; к виду '&#8226;'
				 * для символьного списка.
				 */
				String formatString;
				/**
				 * Имя шрифта для текста
				 */
				String fontName = Style.DEFAULT_FONT_NAME;
				/**
				 * Размер шрифта для текста
				 */
				int fontSize = Style.DEFAULT_FONT_SIZE;
				/**
				 * Цвет шрифта
				 */
				int fontColor = 0;
				/**
				 * Стиль шрифта для тестового маркера.
				 */
				int fontStyle = Style.DEFAULT_FONT_STYLE;

				/**
				 * String fields are compared through Strings.equals, so two null format strings
				 * count as equal.
				 */
				public boolean equal(ListLevel other)
				{
						return markerAlign == other.markerAlign
										&& startFrom == other.startFrom
										&& markerIndent == other.markerIndent
										&& firstIndent == other.firstIndent
										&& leftIndent == other.leftIndent
										&& type == other.type
										&& Strings.equals(formatString, other.formatString)
										&& Strings.equals(fontName, other.fontName)
										&& fontSize == other.fontSize
										&& fontColor == other.fontColor
										&& fontStyle == other.fontStyle;
				}
		}

		/**
		 * Инициализация стилей.
		 */
		public Style()
		{
				// The constructor always seeds the catalogues, so index 0 of each list exists
				// before any item refers to a style number.
				init();
		}

		/**
		 * Инциализация.
		 */
		private void init()
		{
				// Text styles are stored by list position and written with that index as their
				// identifier, so the order of these adds fixes style numbers 0 to 4; reordering
				// them renumbers every item that refers to them.
				Text header = new Text();
				header.standart = true;
				header.size = 13;
				textStyles.add(header);

				Text subheader = new Text();
				subheader.standart = true;
				subheader.size = 14;
				subheader.style = 1;
				textStyles.add(subheader);

				Text boldText = new Text();
				boldText.standart = true;
				boldText.size = 13;
				boldText.style = 1;
				textStyles.add(boldText);

				Text linkText = new Text();
				linkText.standart = true;
				linkText.size = 12;
				linkText.style = 2;
				linkText.color = 0x000080;
				textStyles.add(linkText);

				Text jumpText = new Text();
				jumpText.standart = true;
				jumpText.size = 12;
				jumpText.style = 4;
				jumpText.color = 0x008000;
				jumpText.jump = true;
				textStyles.add(jumpText);

				// List styles 0 and 1 are seeded here, a one-level bullet list and a one-level
				// numbered list of type 3.
				Style.ListLevel listLevel = new Style.ListLevel();
				listLevel.formatString = "- ";
				listLevel.fontSize = 12;

				Style.List lst = new Style.List();
				lst.styleName = "Маркеры";
				lst.levels.add(listLevel);
				listStyles.add(lst);

				Style.ListLevel listLevel2 = new Style.ListLevel();
				listLevel2.formatString = "%s. ";
				listLevel2.fontSize = 12;
				listLevel2.type = 3;

				Style.List lst2 = new Style.List();
				lst2.styleName = "Нумерация";
				lst2.levels.add(listLevel2);
				listStyles.add(lst2);

				// Paragraph style 0 is the default; TextItem and TabItem omit paraNo when it is 0,
				// so this entry must stay first.
				Style.Paragraph paraItem = new Style.Paragraph();
				paraItem.standart = true;
				paraStyles.add(paraItem);
		}

		/**
		 * Преобразование стиля в документ.
		 *
		 * @param out    поток
		 * @param finder сборщик используемых стилей
		 * @throws Throwable может быть вызвано из {@link ClientFont#store}
		 */
		public void store(TaggedWriter out, UsedStyleFinder finder) throws Throwable
		{
				// Each catalogue is written into its own buffer and only emitted if non-empty,
				// then all three are wrapped in one outer block; nothing is written to out when no
				// style was selected.
				ByteArrayOutputStream oss = new ByteArrayOutputStream();
				TaggedWriter ssout = new TaggedWriter(oss);

				//text styles
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TaggedWriter sout = new TaggedWriter(os);

				for (int i = 0; i < textStyles.size(); ++i)
				{
						// A null finder writes every style; otherwise only indices collected by
						// UsedStyleFinder.prepare are written, keeping the original indices as
						// identifiers.
						if (finder == null || finder.usedTextStyles.contains(i))
						{
								Text text = textStyles.get(i);
								sout.putInt32(4, i);  //внутренний идентификатор стиля
								ClientFont.store(sout, 1, text.name, text.size, text.style, text.color);

								// 0x1FFFFFFF is 536870911, the default background in Text, so a
								// default background is omitted.
								if (text.background != 0x1FFFFFFF)
										sout.putInt32(2, text.background);
								if (text.jump)
										sout.putEmpty(7);
						}
				}
				sout.flush();
				if (os.size() > 0)
						ssout.putRaw(1, os);


				//paragraph styles
				os = new ByteArrayOutputStream();
				sout = new TaggedWriter(os);

				for (int i = 0; i < paraStyles.size(); ++i)
				{
						if (finder == null || finder.usedParaStyles.contains(i))
						{
								Paragraph para = paraStyles.get(i);
								sout.putInt32(9, i);  //внутренний идентификатор стиля
								sout.putInt32(1, para.align);
								// Fields are written only when they differ from the Paragraph
								// defaults, so the reader must apply the same defaults: indents 0,
								// spacing type 0, spacing 100 percent.
								if (para.leftIndent != 0)
										sout.putInt32(2, para.leftIndent);
								if (para.rightIndent != 0)
										sout.putInt32(3, para.rightIndent);
								if (para.firstIndent != 0)
										sout.putInt32(6, para.firstIndent);
								if (para.lineSpacingType != 0)
										sout.putInt32(8, para.lineSpacingType);
								if (para.lineSpacing != 100)
										sout.putInt32(7, para.lineSpacing);
						}
				}
				sout.flush();
				if (os.size() > 0)
						ssout.putRaw(2, os);

				//list styles
				os = new ByteArrayOutputStream();
				sout = new TaggedWriter(os);

				for (int i = 0; i < listStyles.size(); ++i)
				{
						if (finder == null || finder.usedListStyles.contains(i))
						{
								List list = listStyles.get(i);
								sout.putInt32(1, i);
								if (!Strings.isVoid(list.styleName))
										sout.putAnsi(2, list.styleName);
								if (list.standart)
										sout.putEmpty(4);

								ByteArrayOutputStream levelOs = null;
								TaggedWriter levelOut = null;
								// Each level gets its own buffer, and a non-empty level is
								// appended under tag 3 of the list record, so levels are read back
								// in list order.
								for (Style.ListLevel level : list.levels)
								{
										levelOs = new ByteArrayOutputStream();
										levelOut = new TaggedWriter(levelOs);

										levelOut.putInt32(1, level.type);
										levelOut.putAnsi(2, level.formatString);
										ClientFont.store(levelOut, 3, level.fontName, level.fontSize, level.fontStyle, level.fontColor);
										// startFrom is skipped only when 0, so its default of 1 is
										// always written.
										if (level.startFrom != 0)
												levelOut.putInt32(4, level.startFrom);
										if (level.markerIndent != 0)
												levelOut.putInt32(5, level.markerIndent);
										if (level.leftIndent != 0)
												levelOut.putInt32(6, level.leftIndent);
										levelOut.flush();
										if (levelOs.size() > 0)
												sout.putRaw(3, levelOs);
								}
						}
				}
				sout.flush();
				if (os.size() > 0)
						ssout.putRaw(3, os);

				ssout.flush();
				// Tag 2 precedes the 0xCA raw block and marks it as the style section.
				if (oss.size() > 0)
				{
						out.putEmpty(2);
						out.putRaw(0xCA, oss);
				}
		}
}
