/*
 * Translates a field's expression, a flat list of items such as fields, values, parameters,
 * operators and functions, into a SQL fragment for the dialect described by engine.caps. Parsing
 * turns the items into a token stream with explicit and soft brackets, builds an
 * operator-precedence tree from it with the private Token class, prunes branches whose inputs are
 * all ignored, may mark string fields for null-to-empty wrapping, and flattens the tree back into
 * a term list. Generation walks such a term list with its shared cursor (valid, current, next,
 * save, reset), recursing through generateTerm, generateOperator and generateItem and writing text
 * into a Generate.Section. SearchField.dataType is read throughout generation; it is overwritten
 * for parts of a call and restored in finally blocks.
 */
package inform.agent.db.sql.engine;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.Parameter;

import java.io.IOException;
import java.util.ArrayList;

public class GenerateFieldExpression {

	/**
	 * Sets the field's groupable flag. It is true only when the expression reads a column, i.e.
	 * contains a plain field, a system field or a BlobSize function.
	 */
	static void determineGroupable(SearchField field) {
		field.groupable(false);
		// CountEx and fields without an expression stay non-groupable whatever their items are.
		if (field.function == AggregateFunction.CountEx || !field.hasExpression()) {
			return;
		}
		// Stops at the first column-reading item. For example, [Value 5, Add, Field x] turns
		// groupable on when it reaches x; [Value 5, Add, Value 3] leaves it off.
		for (FieldExpression.Item item : field.expression.items) {
			switch (item.kind) {
			case Field:
			case SystemField:
				field.groupable(true);
				return;
			case Function:
				if (item.function == Function.BlobSize) {
					field.groupable(true);
					return;
				}
				break;
			default:
			}
		}
	}

	/**
	 * CountEx is always generable without touching the expression. Otherwise the field is
	 * generable only when adjusting the expression leaves at least one term, which is exactly the
	 * case where generate writes a real expression rather than a typed null.
	 */
	static boolean generable(Search search, Engine engine, SearchField field) {
		if (field.function == AggregateFunction.CountEx) {
			return true;
		}
		FieldExpression.Terms terms = field.expression.adjust(search, engine.caps, field);
		return terms != null && !terms.isEmpty();
	}

	/**
	 * Appends the SQL for one select or having field to section.sql and marks the field generated
	 * and not ignored. Order matters: aggregate or bracket prefix, optional hierarchic-sort
	 * wrapper, the expression itself, the wrapper suffix, then the StringAGG delimiter and closing
	 * bracket.
	 */
	static void generate(Search search, Engine engine, boolean havingContext, Generate.Section section,
			SearchField field) {
		// CountEx writes only its own SQL text; no expression terms are read.
		if (field.function == AggregateFunction.CountEx) {
			section.sql.append(field.function.sql);
			field.generated(true);
			field.ignored(false);
		} else {
			FieldExpression.Terms terms = field.expression.adjust(search, engine.caps, field);
			// Every term was pruned, so a null literal with the dialect's type suffix for the
			// field type keeps the column present and typed.
			if (terms == null || terms.isEmpty()) {
				section.sql.append("null");
				engine.caps.typifySuffix(field.dataType, section.sql);
			} else {
				// Both the aggregate prefix and the having-context '(' are closed by the single
				// ')' written after the expression.
				if (field.function != AggregateFunction.NONE) {
					section.sql.append(engine.caps.aggregativePrefix(field.dataType, field.function));
				} else if (havingContext) {
					section.sql.append('(');
				}
				// hierarchic sort
				String suffix = null;
				// Hierarchic sort builds a path value from the parent's path plus this row's own
				// sort key, so children sort under their parents.
				if (field.hierarchicSort()) {
					if (engine.caps.isPostgreSqlHierarchicSyntax()) {
						// PostgreSQL root rows wrap the value in a one-element array; condition
						// rows append their value to the parent's array.
						if (search.isHierarchicRootSection()) {
							section.sql.append(" ARRAY[(");
							suffix = ")]";
						} else if (search.isHierarchicConditionSection() && field.proxyField != null) {
							// The parent alias comes from the last child of the root entry, or
							// from the root entry itself when it has no children.
							SearchEntry entry = search.rootEntry.isEmpty() ? search.rootEntry
									: search.rootEntry.children.get(search.rootEntry.children.size() - 1);
							entry.generateFieldAlias(field.proxyField, section.sql);
							section.sql.append("||(");
							suffix = ")";
						}
					} else if (engine.caps.isAnsiHierarchicSyntax()) {
						// ANSI root rows use 1000000 plus the row number ordered by the
						// expression, converted to a string. For example, the third row in that
						// order gives 1000003.
						if (search.isHierarchicRootSection()) {
							section.sql.append(engine.caps.toMaxStringPrefix()).append("1000000")
									.append("+row_number() over(order by ");
							suffix = ")" + engine.caps.toMaxStringSuffix();
						} else if (search.isHierarchicConditionSection()) {
							section.sql.append(engine.caps.toMaxStringPrefix());
							SearchEntry entry = search.rootEntry.isEmpty() ? search.rootEntry
									: search.rootEntry.children.get(search.rootEntry.children.size() - 1);
							entry.generateFieldAlias(field.proxyField, section.sql);
							section.sql.append(engine.caps.concatOperator).append(engine.caps.numberToStringFunction())
									.append("1000000").append("+row_number() over(order by ");
							suffix = ")" + engine.caps.numberToStringSuffix()
									+ engine.caps.toMaxStringSuffix();
						}
					}
				}
				// source and line only feed error messages; when they are absent, generic message
				// fragments are used instead.
				String source = field.source;
				if (source == null) {
					if (field.proxyField != null) {
						source = "выражении поля " + field.proxyField.getCaption() + " ["
								+ field.proxyField.getId() + "]";
					} else {
						source = "выражении поля";
					}
				}
				String line = field.line;
				if (line == null) {
					line = "номер строки ";
				}
				// In a STRING field, any -, *, / or % operator switches dataType to FLOAT for the
				// duration of generation. That makes Add write '+' instead of the concat operator,
				// so a + b * c becomes a+b*c. The original type is restored in the finally block
				// below.
				DataType dataType = field.dataType;
				if (dataType == DataType.STRING) {
					for (FieldExpression.Term term : terms) {
						if (term.token == FieldExpression.Token.Operator) {
							switch (term.item.function) {
							case Div:
							case Mul:
							case Sub:
							case Mod:
								field.dataType = DataType.FLOAT;
								break;
							default:
								break;
							}
							// The break inside the switch only leaves the switch; this break
							// leaves the for loop after the first switching operator.
							if (field.dataType != dataType) {
								break;
							}
						}
					}
				}
				// The cursor is rewound so generation starts from the first term, whatever
				// position adjust left it at.
				terms.reset();
				try {
					generateTerm(search, engine, section, field, terms, source, line, field.lineNo);
					field.generated(true);
					field.ignored(false);
				} catch (Search.Exception e) {
					throw e;
				} catch (Throwable e) {
					throw new Search.Exception(search, "Ошибка в " + source + " (" + line + ": " + field.lineNo + ")",
							e);
				} finally {
					// Runs even on failure, so the temporary FLOAT type never outlives this call.
					field.dataType = dataType;
				}
				if (suffix != null) {
					section.sql.append(suffix);
				}
				if (field.function != AggregateFunction.NONE || havingContext) {
					// The StringAGG delimiter is the str_val of the first Delimiter item, or ", "
					// when there is none. It is written as a quoted second argument before the
					// closing bracket.
					if (field.function == AggregateFunction.StringAGG) {
						String delimiter = ", ";
						for (FieldExpression.Item item : field.expression.items) {
							if (item.kind == FieldExpression.Kind.Function && item.function == Function.Delimiter) {
								delimiter = item.str_val;
								break;
							}
						}
						section.sql.append(", ")
								.append(engine.caps.c_string2sql(delimiter));
					}
					section.sql.append(')');
				}
			}
		}
	}

	/**
	 * Writes one operand and then each following operator and operand pair. It stops at the first
	 * term that is neither Operator nor Inline, usually a CloseBrace or CloseSoftBrace, and leaves
	 * that term for the caller to consume. For a + b, the first operand writes a, generateItem
	 * writes '+', next() steps past the operator, and the next operand writes b.
	 */
	private static void generateTerm(Search search, Engine engine, Generate.Section section, SearchField field,
			FieldExpression.Terms terms, String source, String line, int lineNo) {
		generateOperator(search, engine, field, terms, section, source, line, lineNo);
		while (terms.valid()) {
			switch (terms.current().token) {
			case Operator:
				generateItem(search, engine, field, terms, section, source, line, lineNo);
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				break;
			// An Inline term after an operand continues it with adjacent text rather than an
			// operator.
			case Inline:
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				break;
			default:
				return;
			}
		}
	}

	/**
	 * Writes a single operand with inline sequences consumed to their end (splitInlines false).
	 */
	private static void generateOperator(Search search, Engine engine, SearchField field, FieldExpression.Terms terms,
			Generate.Section section, String source, String line, int lineNo) {
		generateOperator(search, engine, field, terms, section, false, source, line, lineNo);
	}

	/**
	 * Writes the operand at the cursor and leaves the cursor on the term after it. Nothing is
	 * written when the cursor is past the end.
	 */
	private static void generateOperator(Search search, Engine engine, SearchField field, FieldExpression.Terms terms,
			Generate.Section section, boolean splitInlines, String source, String line, int lineNo) {
		if (!terms.valid()) {
			return;
		}
		switch (terms.current().token) {
		// Explicit brackets are reproduced. The matching CloseBrace is consumed only if the inner
		// expression stopped on one.
		case OpenBrace:
			section.sql.append('(');
			terms.next();
			generateTerm(search, engine, section, field, terms, source, line, lineNo);
			section.sql.append(')');
			if (terms.valid() && terms.current().token == FieldExpression.Token.CloseBrace) {
				terms.next();
			}
			return;
		// A soft bracket writes no parentheses. It only scopes one operand, and the term after it,
		// the CloseSoftBrace in streams built by parse, is skipped.
		case SoftBrace:
			terms.next();
			generateTerm(search, engine, section, field, terms, source, line, lineNo);
			if (terms.valid()) {
				terms.next();
			}
			return;
		// The Inline item falls to generateItem's default branch and writes nothing itself.
		// Normally the following terms up to the next Operator or CloseBrace are written back to
		// back. With splitInlines, used for function arguments, only the Inline term itself is
		// consumed, so each piece becomes a separate argument.
		case Inline:
			generateItem(search, engine, field, terms, section, source, line, lineNo);
			if (splitInlines) {
				break;
			}
			if (terms.valid()) {
				terms.next();
			}
			while (terms.valid()
					&& terms.current().token != FieldExpression.Token.Operator
					&& terms.current().token != FieldExpression.Token.CloseBrace) {
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
			}
			return;
		case Function:
			// Functions consume their own arguments inside generateItem, so no extra next() is
			// needed. A Function term without an item is skipped.
			if (terms.current().item != null) {
				generateItem(search, engine, field, terms, section, source, line, lineNo);
				return;
			}
			break;
		case Argument:
			// Argument falls into the default branch and the shared next() below steps past it.
			generateItem(search, engine, field, terms, section, source, line, lineNo);
		default:
		}
		if (terms.valid()) {
			terms.next();
		}
	}

	/**
	 * Writes a column reference, or a subquery when the entry is a subject entry. A negative
	 * lineNo means "use the item's own position", which parse set to its 1-based index.
	 */
	private static void generateFieldItem(int entryId, int fieldId, FieldExpression.Term term, Search search,
			Engine engine, Generate.Section section, String source, String line, int lineNo) {
		SearchEntry entry = search.getValidEntry(entryId, source, line, lineNo < 0 ? term.item.lineNo : lineNo);
		// A subject entry is generated as a nested search with fieldId as its subject column. The
		// nested SQL's bind parameters are merged into this section so their order follows the
		// text.
		if (entry.isSubject()) {
			assert entry.inplaceSearch != null;
			entry.inplaceSearch.setSubjectField(fieldId, 0);
			try {
				Generate.Section subject = engine.generateEntrySql(entry.inplaceSearch, entry);
				section.addParameters(subject.sqlParameters);
				// Union and PostgreSQL hierarchic results are selected from through a derived
				// table (alias T or Txxx) by the field's raw name; any other subject search is
				// inlined as a bracketed subquery.
				if (entry.inplaceSearch.isUnions()) {
					FieldDescriptor subjectField = entry.inplaceSearch.rootEntry.getValidFieldDescriptor(fieldId,
							source, line, lineNo < 0 ? term.item.lineNo : lineNo);
					section.sql
							.append('(').append("select ").append("T.")
							.append(subjectField.getRawName()).append(" from ").append('(')
							.append(subject.sql)
							.append(") T").append(')');
				} else if (entry.inplaceSearch.isHierarchic()
						&& (engine.caps.isPostgreSqlHierarchicSyntax())) {
					FieldDescriptor subjectField = entry.inplaceSearch.rootEntry.getValidFieldDescriptor(fieldId,
							source, line, lineNo < 0 ? term.item.lineNo : lineNo);
					section.sql.append('(').append("select ").append(subjectField.getRawName()).append(
							" from ")
							.append('(')
							.append(subject.sql).append(") Txxx").append(')');
				} else {
					section.sql.append('(')
							.append(subject.sql)
							.append(')');
				}
			} catch (IOException ex) {
				int no = lineNo < 0 ? term.item.lineNo : lineNo;
				throw new Search.Exception(entry.inplaceSearch,
						"Ошибка формирования подчененного поиска в " + source + " (" + line + " :" + no + ")", ex);
			}
		} else {
			// Plain fields count a usage on their entry, and if the entry has an inplace search,
			// the field is also registered as used in that search's root entry.
			entry.addUsage();
			FieldDescriptor fieldDescriptor = entry.getValidFieldDescriptor(fieldId, source, line,
					lineNo < 0 ? term.item.lineNo : lineNo);
			if (entry.inplaceSearch != null && entry.inplaceSearch.rootEntry != null) {
				entry.inplaceSearch.rootEntry.addUsedField(fieldDescriptor.getId());
			}
			// A Bool cast over a numeric or key column maps null to null, 0 to false and any other
			// value to true. For example, 7 gives the dialect's true literal.
			switch (term.item.typeCast) {
			case Bool:
				switch (fieldDescriptor.getType()) {
				case DIRECTORY:
				case FLOAT:
				case INTEGER:
				case PRIMARY_KEY:
					section.sql.append('(').append("case when ");
					entry.generateFieldAlias(fieldDescriptor, section.sql);
					section.sql.append(" is null")
							.append(" then ")
							.append("null")
							.append(" when ");
					entry.generateFieldAlias(fieldDescriptor, section.sql);
					section.sql.append(" = 0")
							.append(" then ")
							.append(engine.caps.c_bool2sql(false))
							.append(" else ")
							.append(engine.caps.c_bool2sql(true))
							.append(" end").append(')');
					return;
				default:
				}
				break;
			// A Number cast over a boolean column maps null to null, false to 0 and anything else
			// to 1.
			case Number:
				switch (fieldDescriptor.getType()) {
				case BOOLEAN:
					section.sql.append('(').append("case when ");
					entry.generateFieldAlias(fieldDescriptor, section.sql);
					section.sql.append(" is null")
							.append(" then ")
							.append("null")
							.append(" when ");
					entry.generateFieldAlias(fieldDescriptor, section.sql);
					section.sql.append(" = ").append(engine.caps.c_bool2sql(false))
							.append(" then ")
							.append(" 0 ")
							.append(" else ")
							.append(" 1 ")
							.append(" end").append(')');
					return;
				default:
				}
				break;
			default:
			}
			// BlobSize is checked before autoNotNull, so a blob length is never wrapped.
			if (term.item.function == Function.BlobSize) {
				section.sql.append(" length(");
				entry.generateFieldAlias(fieldDescriptor, section.sql);
				section.sql.append(')');
			} else if (term.item.autoNotNull) {
				section.sql.append('(').append("case when ");
				entry.generateFieldAliasCasted(fieldDescriptor, section.sql);
				section.sql.append(" is null").append(" then ").append("''");
				section.sql.append(" else ").append("''")
						.append(engine.caps.concatOperator);
				entry.generateFieldAliasCasted(fieldDescriptor, section.sql);
				section.sql.append(" end").append(')');
			} else {
				entry.generateFieldAliasCasted(fieldDescriptor, section.sql);
			}
		}
	}

	/**
	 * Writes the term at the cursor. Function items advance the cursor past their own arguments.
	 * For fields, values and parameters the cursor stays on the term and the caller advances it;
	 * the same holds for the arithmetic operator symbols, which generateTerm steps past.
	 */
	private static void generateItem(Search search, Engine engine, SearchField field, FieldExpression.Terms terms,
			Generate.Section section, String source, String line, int lineNo) {
		if (!terms.valid()) {
			return;
		}
		FieldExpression.Term term = terms.current();
		if (term == null) {
			return;
		}
		switch (term.item.kind) {
		case Field:
			generateFieldItem(term.item.entryId, term.item.fieldId, term, search, engine, section, source, line,
					lineNo);
			return;
		case SystemField:
			Generate.systemField(search, engine, term.item.fieldId, section);
			return;
		case Function:
			switch (term.item.function) {
			// NumberToString and ToNumber wrap the next single operand in the dialect's conversion
			// prefix and suffix.
			case NumberToString:
				section.sql.append(engine.caps.numberToStringFunction());
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				section.sql.append(engine.caps.numberToStringSuffix());
				return;
			case ToNumber:
				section.sql.append(engine.caps.toNumberFunction());
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				section.sql.append(engine.caps.toNumberSuffix());
				return;
			// Arguments alternate value, separator, value. A separator is written only when the
			// value before it is non-null and at least one later value is non-null, so no
			// separator dangles.
			case AddSeparators: {
				// arguments alternate: value, separator, value, separator, ...
				ArrayList<StringBuilder> args = new ArrayList<StringBuilder>();
				terms.next();
				boolean brace;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				} else {
					brace = false;
				}
				while (terms.valid() && terms.current().token != FieldExpression.Token.Operator) {
					// Each argument is rendered into its own section because it is repeated in
					// several CASE branches; the assert records that arguments carry no bind
					// parameters.
					Generate.Section arg = new Generate.Section();
					generateOperator(search, engine, field, terms, arg, true, source, line, lineNo);
					assert arg.sqlParameters.isEmpty();
					args.add(arg.sql);
					// A braced list ends at its CloseBrace; an unbraced list ends at the next
					// Operator or at the end of the terms.
					if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
						terms.next();
						break;
					}
				}
				int count = args.size();
				// With no arguments, nothing is written at all.
				if (count == 0) {
					return;
				}
				// For [a, s, b] the result is: case when a is not null then case when b is not
				// null then ''||a || s else ''||a end else '' end || case when b is not null then
				// ''||b else '' end.
				for (int i = 0; i < count; ) {
					if (i != 0) {
						section.sql.append(' ').append(engine.caps.concatOperator).append(' ');
					}
					StringBuilder arg = args.get(i++);
					section.sql.append("case when ").append(arg).append(" is not null")
						.append(" then ");
					if (i < count)  {
						// the separator is added only if any of the following values is not null
						StringBuilder sep = args.get(i++);
						section.sql.append("case when ");
						// j runs over the later values only, i.e. indices i, i+2, and so on,
						// skipping the separators between them.
						for (int j = i; j < count; j += 2) {
							if (j != i) {
								section.sql.append(Condition.LogicalOperator.OR.sql);
							}
							section.sql.append(args.get(j)).append(" is not null");
						}
						section.sql.append(" then ")
							.append("''");
						section.sql.append(engine.caps.concatOperator).append(arg).append(' ')
							.append(engine.caps.concatOperator).append(' ').append(sep);
						section.sql.append(" else ");
						section.sql.append("''");
						section.sql.append(engine.caps.concatOperator).append(arg);
						section.sql.append(" end");
					} else {
						// The last value has no separator after it.
						section.sql.append(' ').append("''");
						section.sql.append(engine.caps.concatOperator).append(arg);
					}
					section.sql.append(" else ")
						.append("''")
						.append(" end");
				}
				return;
			}
			// Writes coalesce over the argument list. For example, a, b, c gives coalesce( a,b,c);
			// the first separator is a space.
			case FirstValue:
				terms.next();
				boolean brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				}
				section.sql.append("coalesce(");
				char comma = ' ';
				while (terms.valid() && terms.current().token != FieldExpression.Token.Operator) {
					section.sql.append(comma);
					generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
					if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
						terms.next();
						break;
					}
					comma = ',';
				}
				section.sql.append(')');
				return;
			// Two-argument date functions take their dialect-specific begin, middle and end text
			// from caps.
			case DaysBetween:
				terms.next();
				brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				}
				section.sql.append(engine.caps.daysBetweenBegin());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.daysBetweenMiddle());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.daysBetweenEnd());
				if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
					terms.next();
				}
				return;
			// Single-argument form; the optional braces are handled like the other date functions.
			case DateValue:
				terms.next();
				brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				}
				section.sql.append(engine.caps.dateValueBegin());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.dateValueEnd());
				if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
					terms.next();
				}
				return;
			case MonthsBetween:
				terms.next();
				brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				}
				section.sql.append(engine.caps.monthsBetweenBegin());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.monthsBetweenMiddle());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.monthsBetweenEnd());
				if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
					terms.next();
				}
				return;
			case AddDays:
				terms.next();
				brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				}
				section.sql.append(engine.caps.addDaysBegin());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.addDaysMiddle());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.addDaysEnd());
				if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
					terms.next();
				}
				return;
			// Both arguments are rendered into buffers first, because the dialect may want the
			// month count before the date.
			case AddMonths:
				terms.next();
				brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				}
				Generate.Section dateSection = new Generate.Section();
				generateOperator(search, engine, field, terms, dateSection, true, source, line, lineNo);
				Generate.Section monthsSection = new Generate.Section();
				generateOperator(search, engine, field, terms, monthsSection, true, source, line, lineNo);
				section.sql.append(engine.caps.addMonthsBegin());
				section.append(engine.caps.addMonthsDateFirstArg() ? dateSection: monthsSection);
				section.sql.append(engine.caps.addMonthsMiddle());
				section.append(engine.caps.addMonthsDateFirstArg() ? monthsSection: dateSection);
				section.sql.append(engine.caps.addMonthsEnd());
				if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
					terms.next();
				}
				return;
			case RegexpSubstr:
				terms.next();
				brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					brace = true;
					terms.next();
				}
				section.sql.append(engine.caps.regexpSubstrBegin());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.regexpSubstrMiddle());
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(engine.caps.regexpSubstrEnd());
				if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
					terms.next();
				}
				return;
			// In a string context Add concatenates. generate may have switched dataType to FLOAT
			// to force numeric '+'.
			case Add:
				if (field.dataType == DataType.STRING) {
					section.sql.append(engine.caps.concatOperator);
				} else {
					section.sql.append('+');
				}
				break;
			case Sub:
				section.sql.append('-');
				break;
			case Div:
				section.sql.append('/');
				break;
			case Mul:
				section.sql.append('*');
				break;
			case Mod:
				// Mod arrives as a Function term from buildExpression, followed by two soft-braced
				// operands, so a % b is written as a % b.
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				section.sql.append(" % ");
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				break;
			// The argument is generated in a STRING context, so a '+' inside it concatenates and
			// typed literals are rendered as strings. dataType is restored even if generation
			// fails.
			case ToDate:
				terms.next();
				section.sql.append(engine.caps.stringToDateBegin());
				DataType dataType = field.dataType;
				try {
					field.dataType = DataType.STRING;
					generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				} finally {
					field.dataType = dataType;
				}
				section.sql.append(engine.caps.stringToDateEnd());
				return;
			case PramValues:
				// PramValues writes nothing and only steps past itself. The Parameter after it was
				// left unexpanded by parse and is written through Generate.parameterValues.
				terms.next();
				return;
			case Day:
			case Month:
			case Year:
			case Hour:
			case Minute:
			case Second:
			case ExtractDate:
				// Each date part maps to its dialect extraction function, wrapped around the next
				// operand.
				section.sql.append(engine.caps.function(term.item.function.toCapsDatePart()));
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				section.sql.append(engine.caps.functionSuffix(term.item.function.toCapsDatePart()));
				return;
			case Quarter:
				// The extracted value 1 to 12 is mapped to 1 to 4 in groups of three, e.g. 5 gives
				// 2 and 12 gives 4. Any other value gives null.
				section.sql.append("(").append("case ")
				.append(engine.caps.function(1));
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				section.sql.append(engine.caps.functionSuffix(1));
				section.sql.append(" when ").append('1').append(" then ").append('1')
				.append(" when ").append('2').append(" then ").append('1')
				.append(" when ").append('3').append(" then ").append('1');
				section.sql.append(" when ").append('4').append(" then ").append('2')
					.append(" when ").append('5').append(" then ").append('2')
					.append(" when ").append('6').append(" then ").append('2');
				section.sql.append(" when ").append('7').append(" then ").append('3')
					.append(" when ").append('8').append(" then ").append('3')
					.append(" when ").append('9').append(" then ").append('3');
				section.sql.append(" when ").append("10").append(" then ").append('4')
				.append(" when ").append("11").append(" then ").append('4')
				.append(" when ").append("12").append(" then ").append('4');
				section.sql.append(" else ").append("null");
				section.sql.append(" end").append(")");
				return;
			case Trunc:
			case RoundTo:
				boolean roundTo = term.item.function == Function.RoundTo;
				section.sql.append(roundTo ? "round(": "trunc(");
				// The scale comes from the item unless fieldId names a parameter. An ignored or
				// null parameter then forces 0; otherwise its first value is used.
				int scale = term.item.scale;
				if (term.item.fieldId != 0) {
					Parameter p = search.findParameter(term.item.fieldId);
					if (p != null) {
						if (p.getIsIgnored() || p.getIsNull()) {
							scale = 0;
						} else {
							scale = p.getAsIntNumberByIndex(0);
						}
					}
				}
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				// trunc omits a zero scale but round always gets one. Scale 0 gives trunc(x) and
				// round(x,0); scale 2 gives trunc(x,2).
				if (roundTo || scale != 0) {
					section.sql.append(',').append(scale);
				}
				section.sql.append(')');
				return;
			case TruncDateYear:
			case TruncDateMonth:
			case TruncDateQuarter:
			case TruncDateHour:
			case TruncDateWeek: {
				// Maps each TruncDate function to the dialect's truncation unit.
				DatabaseCaps.TruncDateType tdt;
				switch (term.item.function) {
				case TruncDateYear:
					tdt = DatabaseCaps.TruncDateType.year;
					break;
				case TruncDateMonth:
					tdt = DatabaseCaps.TruncDateType.month;
					break;
				case TruncDateQuarter:
					tdt = DatabaseCaps.TruncDateType.quarter;
					break;
				case TruncDateHour:
					tdt = DatabaseCaps.TruncDateType.hour;
					break;
				case TruncDateWeek:
					tdt = DatabaseCaps.TruncDateType.week;
					break;
				default:
					tdt = DatabaseCaps.TruncDateType.none;
				}
				terms.next();
				// caps.truncDate decides where the argument goes. The callback rewinds to the
				// saved index each time it runs, so the argument can be written more than once.
				int index = terms.save();
				engine.caps.truncDate(section.sql,
						() -> {
							terms.reset(index);
							generateOperator(search, engine, field, terms, section, source, line, lineNo);
						},
						tdt);
				return;
			}
			case MonthEndDate: {
				// last day of the month: first day of the next month minus one day
				FieldExpression.Terms args = new FieldExpression.Terms();
				args.add(new FieldExpression.Term(FieldExpression.Token.Argument, new FieldExpression.Item(1)));
				args.add(new FieldExpression.Term(FieldExpression.Token.Argument, new FieldExpression.Item(-1)));
				args.reset();
				Generate.Section oneMonthSection = new Generate.Section();
				Generate.Section oneDaySection = new Generate.Section();
				Generate.Section beginMonthSection = new Generate.Section();
				Generate.Section nextMonthSection = new Generate.Section();
				terms.next();
				// The date argument is rendered through the truncDate callback, with the same
				// rewind rule as the TruncDate functions.
				int index = terms.save();
				engine.caps.truncDate(beginMonthSection.sql,
						() -> {
							terms.reset(index);
							generateOperator(search, engine, field, terms, beginMonthSection,
									true, source, line, lineNo);
						},
						DatabaseCaps.TruncDateType.month);
				generateOperator(search, engine, field, args, oneMonthSection, true, source, line, lineNo);
				generateOperator(search, engine, field, args, oneDaySection, true, source, line, lineNo);
				// add_months(beginMonth, 1)
				nextMonthSection.sql.append(engine.caps.addMonthsBegin());
				nextMonthSection.append(engine.caps.addMonthsDateFirstArg() ? beginMonthSection: oneMonthSection);
				nextMonthSection.sql.append(engine.caps.addMonthsMiddle());
				nextMonthSection.append(engine.caps.addMonthsDateFirstArg() ? oneMonthSection: beginMonthSection);
				nextMonthSection.sql.append(engine.caps.addMonthsEnd());
				// add_days(nextMonth, -1)
				section.sql.append(engine.caps.addDaysBegin());
				section.append(nextMonthSection);
				section.sql.append(engine.caps.addDaysMiddle());
				section.append(oneDaySection);
				section.sql.append(engine.caps.addDaysEnd());
				return;
			}
			case Abs:
				section.sql.append("abs(");
				terms.next();
				generateOperator(search, engine, field, terms, section, source, line, lineNo);
				section.sql.append(')');
				return;
			case NotNullValue:
				// The default value starts as the item itself. A parameter named by fieldId that
				// is present, not null and not ignored replaces it with a fresh Value item of the
				// parameter's type.
				FieldExpression.Item item = term.item;
				if (item.fieldId != 0) {
					if (search.parameters != null) {
						Parameter p = search.parameters.get(item.fieldId);
						if (p != null && !p.getIsNull() && !p.getIsIgnored()) {
							switch (p.getDataType().toSqlDataType()) {
							case BOOLEAN:
								item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
								item.int_val = p.getAsIntNumberByIndex(0);
								item.dataType = DataType.BOOLEAN;
								break;
							case INTEGER:
								item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
								item.int_val = p.getAsIntNumberByIndex(0);
								item.dataType = DataType.INTEGER;
								break;
							case DOUBLE:
								item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
								item.dbl_val = p.getAsNumber();
								item.dataType = DataType.FLOAT;
								break;
							case STRING:
								item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
								item.str_val = p.getAsString();
								item.dataType = DataType.STRING;
								break;
							case UNICODE:
								item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
								item.str_val = p.getAsString();
								item.dataType = DataType.UNICODE;
								break;
							case DATE_TIME:
								item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
								item.dbl_val = p.getAsNumber();
								item.dataType = DataType.DATE_TIME;
								break;
							default:
								break;
							}
						}
					}
				}
				// The default is coerced to the field's type. Empty strings, and strings that make
				// ValueCaster throw NumberFormatException, become 0. For example, in an INTEGER
				// field "42" gives 42 and "" gives 0.
				switch (field.dataType) {
				case BOOLEAN:
					switch (item.dataType) {
					case INTEGER:
						// An integer default in a boolean field is retyped in place, so
						// generateValue renders it as a boolean literal.
						item.dataType = DataType.BOOLEAN;
						break;
					case STRING:
					case UNICODE:
						// Type cast empty or null string to 0
						int bool_val;
						try {
							bool_val = Strings.isVoid(item.str_val)
									? 0 : ValueCaster.toInt(item.str_val);
						} catch (NumberFormatException e) {
							bool_val = 0;
						}
						item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
						item.int_val = bool_val;
						item.dataType = DataType.BOOLEAN;
						break;
					default:
						break;
					}
					break;
				case DIRECTORY:
					if (item.dataType == DataType.STRING || item.dataType == DataType.UNICODE) {
						// Type cast empty or null string to 0
						double dbl_val;
						try {
							dbl_val = Strings.isVoid(item.str_val)
									? 0 : ValueCaster.toDouble(item.str_val);
						} catch (NumberFormatException e) {
							dbl_val = 0;
						}
						item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
						item.dbl_val = dbl_val;
						item.dataType = DataType.FLOAT;
					}
					break;
				case FLOAT:
				case PRIMARY_KEY:
					if (item.dataType == DataType.STRING || item.dataType == DataType.UNICODE) {
						// Type cast empty or null string to 0
						double dbl_val;
						try {
							dbl_val = Strings.isVoid(item.str_val)
									? 0 : ValueCaster.toDouble(item.str_val);
						} catch (NumberFormatException e) {
							dbl_val = 0;
						}
						item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
						item.dbl_val = dbl_val;
						item.dataType = DataType.FLOAT;
					}
					break;
				case INTEGER:
					if (item.dataType == DataType.STRING || item.dataType == DataType.UNICODE) {
						// Type cast empty or null string to 0
						int int_val;
						try {
							int_val = Strings.isVoid(item.str_val)
									? 0 : ValueCaster.toInt(item.str_val);
						} catch (NumberFormatException e) {
							int_val = 0;
						}
						item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
						item.int_val = int_val;
						item.dataType = DataType.INTEGER;
					}
					break;
				case METATREE_NODE:
					if (item.dataType == DataType.STRING || item.dataType == DataType.UNICODE) {
						// Type cast empty or null string to 0
						double dbl_val;
						try {
							dbl_val = Strings.isVoid(item.str_val)
									? 0 : ValueCaster.toDouble(item.str_val);
						} catch (NumberFormatException e) {
							dbl_val = 0;
						}
						item = new FieldExpression.Item(FieldExpression.Kind.Value, false);
						item.dbl_val = dbl_val;
						item.dataType = DataType.FLOAT;
					}
					break;
				default:
					break;
				}
				// Looks at the term after NotNullValue. If it is a boolean column, the default is
				// rendered as a boolean literal so both coalesce arguments match.
				int index = terms.save() + 1;
				if (index < terms.size()) {
					FieldExpression.Term next = terms.get(index);
					if (next.item != null && next.item.kind == FieldExpression.Kind.Field) {
						SearchEntry entry = search.entries.get(next.item.entryId);
						if (entry != null) {
							FieldDescriptor fieldDescriptor = entry.getTableDescriptor().getFieldDescriptor(
									next.item.fieldId);
							if (fieldDescriptor != null && fieldDescriptor.getType() == DataType.BOOLEAN) {
								item.typeCast = FieldExpression.TypeCast.Bool;
							}
						}
					}
				}
				// Writes coalesce(argument, default).
				section.sql.append(' ').append("coalesce(");
				terms.next();
				generateOperator(search, engine, field, terms, section, true, source, line, lineNo);
				section.sql.append(',');
				generateValue(search, engine, field.dataType, item, section);
				section.sql.append(')');
				return;
			default:
				break;
			}
			break;
		case Value:
			// Plain values are rendered in the field's context type.
			generateValue(search, engine, field.dataType, term.item, section);
			return;
		case TypedValue:
			// Typed values keep their own type. A non-null integer in a boolean field is cast to a
			// boolean literal.
			if (!term.item.null_val && field.dataType == DataType.BOOLEAN && term.item.dataType == DataType.INTEGER) {
				term.item.typeCast = FieldExpression.TypeCast.Bool;
			}
			generateValue(search, engine, term.item.dataType, term.item, section);
			return;
		case Parameter:
			if (term.item.fieldId != 0) {
				Parameter p = search.getValidParameter(term.item.fieldId, source, line, lineNo < 0 ? term.item.lineNo : lineNo);
				// A parameter bound to a datasource field is written as that field, resolved in
				// the search reached through the deep search and the parameter's binding.
				if (p.getDatasourceBinding() != 0 && p.getFieldBinding() != 0) {
					Search deepSearch = search.getDeepSearch();
					deepSearch = deepSearch.throughSearch(p.getParamBinding());
					generateFieldItem(p.getDatasourceBinding(), p.getFieldBinding(), term,
							deepSearch, engine, section, source, line, lineNo);
				} else if (p.getIsIgnored() || p.getValueCount() == 0) {
					section.sql.append("null");
				} else {
					Generate.parameterValues(search, engine.caps, section, p.getDataType(), p);
				}
			}
		default:
		}
	}

	/**
	 * Writes a literal for item in the context type dataType. A null value writes 0 for numeric
	 * and interval contexts, '' for STRING, and otherwise null with the dialect's type suffix.
	 */
	private static void generateValue(Search search, Engine engine, DataType dataType, FieldExpression.Item item,
			Generate.Section section) {
		if (item.null_val) {
			switch (dataType) {
			case INTEGER:
			case FLOAT:
			case INTERVAL:
				section.sql.append('0');
				break;
			case STRING:
				section.sql.append('\'').append('\'');
				break;
			default:
				section.sql.append("null");
				engine.caps.typifySuffix(dataType, section.sql);
				break;
			}
		} else {
			// Non-null values are chosen by the SQL type of the item's own data type.
			switch (item.dataType.toSqlDataType()) {
			case BOOLEAN:
				if (item.int_val == 0) {
					section.sql.append(engine.caps.c_bool2sql(false));
				} else {
					section.sql.append(engine.caps.c_bool2sql(true));
				}
				return;
			case DATE_TIME:
				section.sql.append(engine.caps.c_dateTime2sql(item.dbl_val));
				return;
			case DOUBLE:
				if (item.dataType == DataType.INTERVAL) {
					section.sql.append(engine.caps.c_interval2sql(item.dbl_val));
					return;
				} else {
					// With convertFieldExprArgs, a number in a string context is written quoted.
					// For example, 3.5 in a STRING field becomes '3.5' in the float form caps
					// gives.
					if (search.convertFieldExprArgs() && (dataType == DataType.STRING || dataType == DataType.UNICODE)) {
						section.sql.append('\'').append(engine.caps.c_float2sql(item.dbl_val)).append('\'');
					} else {
						section.sql.append(engine.caps.c_float2sql(item.dbl_val));
					}
					return;
				}
			case INTEGER:
				// An integer becomes a boolean literal when it carries a Bool cast, or when
				// convertFieldExprArgs is on and the context is BOOLEAN; 0 gives false and any
				// other value gives true.
				if (item.typeCast == FieldExpression.TypeCast.Bool || (search.convertFieldExprArgs() && dataType == DataType.BOOLEAN)) {
					if (item.int_val == 0) {
						section.sql.append(engine.caps.c_bool2sql(false));
					} else {
						section.sql.append(engine.caps.c_bool2sql(true));
					}
				} else if (search.convertFieldExprArgs() && (dataType == DataType.STRING || dataType == DataType.UNICODE)) {
					section.sql.append('\'').append(item.int_val).append('\'');
				} else {
					section.sql.append(item.int_val);
				}
				return;
			case STRING:
				section.sql.append(engine.caps.c_string2sql(item.str_val));
				engine.caps.typifySuffixCompat(DataType.STRING, section.sql);
				return;
			// Other SQL types get the same defaults as a null value in the context type.
			default:
				switch (dataType) {
				case INTEGER:
				case FLOAT:
				case INTERVAL:
					section.sql.append('0');
					break;
				case STRING:
					section.sql.append('\'').append('\'');
					break;
				default:
					section.sql.append("null");
					engine.caps.typifySuffix(dataType, section.sql);
					break;
				}
				break;
			}
		}
	}

	/**
	 * A node of the expression tree built by parse. left and right mean different things per
	 * token: operands for operators, content and closing term for brackets, a single operand for
	 * simple functions, and opening and closing braces for list functions.
	 */
	private static class Token {

		FieldExpression.Term term;
		Token left;
		Token right;
		/**
		 * Filled only for list functions such as FirstValue or AddSeparators; it stays null
		 * otherwise.
		 */
		ArrayList<Token> args = null;
		/**
		 * Computed by adjustIgnore. buildExpression drops ignored list arguments, and parse drops
		 * the whole expression when the root is ignored.
		 */
		boolean ignored = false;

		Token(FieldExpression.Term term) {
			this(term, null, null);
		}

		/**
		 * Uses the cursor's current term and does not advance the cursor.
		 */
		Token(FieldExpression.Terms terms) {
			this(terms.current(), null, null);
		}
		Token(FieldExpression.Term term, Token left, Token right) {
			this.term = term;
			this.left = left;
			this.right = right;
		}

		boolean argsEmpty() {
			return args == null || args.isEmpty();
		}

		void addArg(Token arg) {
			if (args == null) {
				args = new ArrayList<Token>();
			}
			args.add(arg);
		}

		/**
		 * Marks this subtree ignored bottom-up. A node whose item is ignored stops there without
		 * visiting its children. A list function is ignored only if every argument is. Other nodes
		 * follow the rules per token below.
		 */
		void adjustIgnore() {
			this.ignored = this.term.item != null && this.term.item.ignored;
			if (this.ignored) {
				return;
			}
			if (this.left != null) {
				this.left.adjustIgnore();
			}
			if (this.right != null) {
				this.right.adjustIgnore();
			}
			if (!argsEmpty()) {
				this.ignored = true;
				for (Token arg: args) {
					arg.adjustIgnore();
					// Any live argument keeps the function live.
					if (!arg.ignored) {
						// The loop still visits every argument so each one gets its own ignored
						// flag.
						this.ignored = false;
					}
				}
			} else {
				switch (this.term.token) {
				case Operator:
					// An operator is ignored only when both sides are missing or ignored. For
					// example, with null values and a live field x, null + x stays live but null +
					// null is ignored.
					this.ignored = (this.left == null || this.left.ignored) && (this.right == null || this.right.ignored);
					break;
				case Inline:
					// An Inline node needs at least one child, and is ignored only when all the
					// children it has are ignored.
					this.ignored = (this.left != null || this.right != null)
						&& (this.left == null || this.left.ignored) && (this.right == null || this.right.ignored);
					break;
				case OpenBrace:
				case SoftBrace:
				case Function:
					// Brackets and simple functions depend only on their content. For example, abs
					// over an ignored parameter is ignored.
					this.ignored = this.left == null || this.left.ignored;
					break;
				case Argument:
					break;
				case Concat:
				case CloseBrace:
				case CloseSoftBrace:
					break;
				}
			}
		}

		/**
		 * Applies only to PostgreSQL and only to STRING or UNICODE fields. It marks every live
		 * column reference autoNotNull when the tree is a plain concatenation of at least two
		 * nodes.
		 */
		void adjustAutoNVL(Search search, DatabaseCaps caps, DataType dataType,
				String source, String line, int lineNo) {
			if (caps != DatabaseCaps.POSTGRESQL) {
				return;
			}
			switch (dataType) {
			case STRING:
			case UNICODE:
				// The counter lives on this root node and is incremented during the walk, so it
				// must be reset before each count.
				canNotAutoNVLCount = 0;
				// a + b visits three nodes (Add, a, b) and is wrapped. A lone field visits one
				// node and is left alone. Any other function or operator blocks wrapping.
				if (canNotAutoNVLString(this) || canNotAutoNVLCount < 2) {
					return;
				}
				adjustAutoNvlString(search, source, line, lineNo);
				break;
			default:
				break;
			}
		}

		/**
		 * Marks field items everywhere below this node except under ignored nodes. List-function
		 * arguments are not visited. Entry ids -1 and -10 are excluded.
		 */
		private void adjustAutoNvlString(Search search, String source, String line, int lineNo) {
			if (this.ignored) {
				return;
			}
			if (this.term.item != null && this.term.item.kind == FieldExpression.Kind.Field
					&& this.term.item.entryId != -1
					&& this.term.item.entryId != -10) {
				this.term.item.autoNotNull = true;
			}
			if (this.left != null) {
				this.left.adjustAutoNvlString(search, source, line, lineNo);
			}
			if (this.right != null) {
				this.right.adjustAutoNvlString(search, source, line, lineNo);
			}
		}

		/**
		 * Returns true when this subtree contains something other than fields, values, parameters,
		 * NONE or Add. Each non-ignored node visited increments calc.canNotAutoNVLCount; ignored
		 * nodes are neither counted nor descended into.
		 */
		private boolean canNotAutoNVLString(Token calc) {
			if (this.ignored) {
				return false;
			}
			if (this.term.item != null) {
				switch (this.term.item.kind) {
				case Field:
					break;
				case SystemField:
					break;
				case Value:
					break;
				case TypedValue:
					break;
				case Parameter:
					break;
				case Function:
					switch (this.term.item.function) {
					case NONE:
						break;
					case Add:
						break;
					default:
						return true;
					}
					break;
				default:
					return true;
				}
			}
			calc.canNotAutoNVLCount++;
			if (this.left != null && this.left.canNotAutoNVLString(calc)) {
				return true;
			}
			if (this.right != null && this.right.canNotAutoNVLString(calc)) {
				return true;
			}
			return false;
		}
		/**
		 * Scratch counter used only while adjustAutoNVL runs on this node.
		 */
		private int canNotAutoNVLCount;
	}

	/**
	 * Converts items into a flat term list. Along the way it resets per-item flags, resolves
	 * single-value parameters into literal values and marks unusable inputs ignored. It then
	 * builds the tree, prunes it and flattens it again. It returns an empty list when there are no
	 * items, or when nothing live remains.
	 */
	static FieldExpression.Terms parse(Search search, DatabaseCaps caps, SearchField field,
			ArrayList<FieldExpression.Item> items) {
		FieldExpression.Terms terms = new FieldExpression.Terms();
		if (items == null || items.isEmpty()) {
			return terms;
		}
		boolean expandParams = false;
		boolean add_open_brace = false;
		boolean add_close_brace = false;
		// Groupable is recomputed here from the items that read columns.
		field.groupable(false);

		String source = field.source;
		String line = field.line != null ? field.line : "номер строки ";
		int lineNo = field.lineNo;

		if (source == null) {
			if (field.proxyField != null) {
				source = "поле " + field.proxyField.getCaption() + " ["
						+ field.proxyField.getId() + "]";
			}
		}
		int index = 0;
		for (FieldExpression.Item item: items) {
			index++;
			// The item's 1-based position in the list is used as its line number in error
			// messages.
			item.lineNo = index;
			item.ignored = false;
			item.autoNotNull = false;
			// A positive braceCount opens that many brackets before the item; a negative one
			// closes that many after it.
			if (item.braceCount > 0) {
				for (int i = 0; i < item.braceCount; i++) {
					terms.add(new FieldExpression.Term(FieldExpression.Token.OpenBrace, null));
				}
			}
			// The operand after a simple function is wrapped in soft brackets, unless it is itself
			// a function. For example, [Abs, Field x] gives Function(Abs), SoftBrace, x,
			// CloseSoftBrace.
			if (add_open_brace) {
				if (item.kind != FieldExpression.Kind.Function) {
					terms.add(new FieldExpression.Term(FieldExpression.Token.SoftBrace, null));
					add_close_brace = true;
				}
				add_open_brace = false;
			}
			switch (item.kind) {
			case Field:
				expandParams = false;
				field.groupable(true);
				terms.add(new FieldExpression.Term(FieldExpression.Token.Argument, item));
				break;
			case SystemField:
				expandParams = false;
				terms.add(new FieldExpression.Term(FieldExpression.Token.Argument, item));
				break;
			case Value:
			case TypedValue:
				expandParams = false;
				terms.add(new FieldExpression.Term(FieldExpression.Token.Argument, item));
				// Null literals are ignored, so for example x + null prunes to x.
				if (item.null_val) {
					item.ignored = true;
				}
				break;
			case Parameter:
				terms.add(new FieldExpression.Term(FieldExpression.Token.Argument, item));
				// A parameter that follows PramValues keeps its Parameter kind, so it is expanded
				// to all its values during generation.
				if (expandParams) {
					expandParams = false;
					break;
				}
				if (item.fieldId == 0) {
					item.ignored = true;
					break;
				}
				if (field.lineNo < 0) {
					lineNo = item.lineNo;
				}
				Parameter p = search.parameters.get(item.fieldId);
				// Unknown, ignored or empty parameters are dropped, as is an item with fieldId 0.
				if (p == null || p.getIsIgnored() || p.getValueCount() == 0) {
					item.ignored = true;
					break;
				}
				// link init
				if (p.getDatasourceBinding() != 0 && p.getFieldBinding() != 0) {
					Search deepSearch = search.getDeepSearch();
					deepSearch = deepSearch.throughSearch(p.getParamBinding());
					SearchEntry entry = deepSearch.getValidEntry(p.getDatasourceBinding(),
							source, line, lineNo);
					entry.getValidFieldDescriptor(p.getFieldBinding(), source, line, lineNo);
					break;
				}
				// A null parameter becomes a live null literal. Unlike a null value item it is not
				// ignored, so it renders as 0, '' or a typed null.
				if (p.getIsNull()) {
					item.ignored = false;
					item.kind = FieldExpression.Kind.Value;
					item.null_val = true;
					break;
				}
				// value init
				switch (p.getDataType().toSqlDataType()) {
				case BOOLEAN:
					item.kind = FieldExpression.Kind.Value;
					item.int_val = p.getAsIntNumberByIndex(0);
					item.dataType = DataType.BOOLEAN;
					item.typeCast = FieldExpression.TypeCast.Bool;
					break;
				case INTEGER:
					item.kind = FieldExpression.Kind.Value;
					item.int_val = p.getAsIntNumberByIndex(0);
					item.dataType = DataType.INTEGER;
					item.typeCast = FieldExpression.TypeCast.NONE;
					break;
				case DOUBLE:
					item.kind = FieldExpression.Kind.Value;
					item.dbl_val = p.getAsNumber();
					if (p.getDataType() == DataType.INTERVAL) {
						item.dataType = DataType.INTERVAL;
					} else {
						item.dataType = DataType.FLOAT;
					}
					break;
				case STRING:
					item.kind = FieldExpression.Kind.Value;
					item.str_val = p.getAsString();
					item.dataType = DataType.STRING;
					break;
				case UNICODE:
					item.kind = FieldExpression.Kind.Value;
					item.str_val = p.getAsString();
					item.dataType = DataType.UNICODE;
					break;
				case DATE_TIME:
					item.kind = FieldExpression.Kind.Value;
					item.dbl_val = p.getAsNumber();
					item.dataType = DataType.DATE_TIME;
					break;
				default:
					item.ignored = true;
				}
				break;
			// Arithmetic becomes Operator terms. NumberToString and the listed multi-argument
			// functions become Function terms without soft-bracket wrapping. Inline becomes an
			// Inline term, and all remaining functions get a soft-bracketed operand.
			case Function:
				expandParams = false;
				switch (item.function) {
				case Add:
				case Div:
				case Mul:
				case Sub:
				case Mod:
					terms.add(new FieldExpression.Term(FieldExpression.Token.Operator, item));
					break;
				case NumberToString:
				case RegexpSubstr:
				case AddDays:
				case DaysBetween:
				case MonthsBetween:
				case FirstValue:
				case AddSeparators:
					terms.add(new FieldExpression.Term(FieldExpression.Token.Function, item));
					break;
				case PramValues:
					terms.add(new FieldExpression.Term(FieldExpression.Token.Function, item));
					expandParams = true;
					break;
				case Inline:
					terms.add(new FieldExpression.Term(FieldExpression.Token.Inline, item));
					break;
				// These items add no term. The Delimiter item is read straight from the item list
				// by generate.
				case NONE:
				case Delimiter:
				case Unknown:
					break;
				// BlobSize is treated as a column reference, which generateFieldItem writes as
				// length(column).
				case BlobSize:
					terms.add(new FieldExpression.Term(FieldExpression.Token.Argument, item));
					item.kind = FieldExpression.Kind.Field;
					field.groupable(true);
					break;
				default:
					terms.add(new FieldExpression.Term(FieldExpression.Token.Function, item));
					add_open_brace = true;
					break;
				}
				break;
			default:
				// Items of other kinds add no term, and their closing brackets and soft bracket
				// are not added either.
				continue;
			}
			if (add_close_brace) {
				terms.add(new FieldExpression.Term(FieldExpression.Token.CloseSoftBrace, null));
				add_close_brace = false;
			}
			if (item.braceCount < 0) {
				for (int i = item.braceCount; i < 0; i++) {
					terms.add(new FieldExpression.Term(FieldExpression.Token.CloseBrace, null));
				}
			}
		}
		// The term list is rebuilt from the pruned tree. If the tree is empty or fully ignored,
		// the list stays empty after clear().
		Token token = build(terms, search, source, line, lineNo);
		terms.clear();
		if (token != null) {
			token.adjustIgnore();
			if (!token.ignored) {
				token.adjustAutoNVL(search, caps, field.dataType, source, line, field.lineNo);
				buildExpression(token, terms);
			}
		}
		return terms;
	}

	/**
	 * Parses from the start of the terms with the usual precedence: Add and Sub bind looser than
	 * Mul, Div and Mod.
	 */
	private static Token build(FieldExpression.Terms terms, Search search, String source, String line, int lineNo) {
		terms.reset();
		return buildAddSub(terms, search, source, line, lineNo);
	}

	/**
	 * Builds a left-associative chain of Add and Sub nodes over buildMulDiv operands. For example,
	 * a - b - c gives Sub(Sub(a, b), c), and a + b * c gives Add(a, Mul(b, c)).
	 */
	private static Token buildAddSub(FieldExpression.Terms terms, Search search, String source, String line, int lineNo) {
		Token left = buildMulDiv(terms, search, source, line, lineNo);
		if (left == null) {
			return left;
		}
		while (terms.valid()) {
			FieldExpression.Term term = terms.current();
			if (term.token != FieldExpression.Token.Operator) {
				return left;
			}
			switch (term.item.function) {
			case Add:
			case Sub:
				terms.next();
				Token right = buildMulDiv(terms, search, source, line, lineNo);
				// An operator with no right operand is dropped and the left side is returned
				// alone.
				if (right == null) {
					return left;
				}
				left = new Token(term, left, right);
				break;
			default:
				return left;
			}
		}
		return left;
	}

	/**
	 * Shared synthetic node that joins inline continuations. buildExpression writes only its
	 * children, never this term.
	 */
	private static final FieldExpression.Term concatTerm = new FieldExpression.Term(FieldExpression.Token.Concat, null);

	/**
	 * Builds a left-associative chain of Mul, Div and Mod nodes over buildValue operands,
	 * absorbing any inline continuations that follow an operand.
	 */
	private static Token buildMulDiv(FieldExpression.Terms terms, Search search, String source, String line, int lineNo) {
		Token left = buildValue(terms, search, source, line, lineNo);
		if (left == null) {
			return left;
		}
		while (terms.valid()) {
			FieldExpression.Term term = terms.current();
			switch (term.token) {
			case Operator:
				break;
			case Inline:
				// Consecutive Inline terms are hung on the operand. The first fills an empty left
				// slot; later ones wrap the tree so far in a Concat node with the new piece as its
				// right child.
				Token arg = left;
				while (terms.valid() && terms.current().token == FieldExpression.Token.Inline) {
					if (arg.left == null) {
						arg.left = buildValue(terms, search, source, line, lineNo);
					} else {
						arg = left = new Token(concatTerm, left,
								buildValue(terms, search, source, line, lineNo));
					}
					arg = arg.left;
				}
				// After an inline run, an operator continues the chain. Anything else falls into
				// the default branch and ends it.
				if (terms.valid() && terms.current().token == FieldExpression.Token.Operator) {
					break;
				}
			default:
				return left;
			}
			// Re-read because the inline run may have moved the cursor.
			term = terms.current();
			switch (term.item.function) {
			case Div:
			case Mul:
			case Mod:
				terms.next();
				Token right = buildValue(terms, search, source, line, lineNo);
				if (right == null) {
					return left;
				}
				left = new Token(term, left, right);
				break;
			default:
				return left;
			}
		}
		return left;
	}

	/**
	 * Builds one operand at the cursor and returns null at the end of the terms or at a term that
	 * cannot start an operand.
	 */
	private static Token buildValue(FieldExpression.Terms terms, Search search, String source, String line, int lineNo) {
		Token value = null;
		if (!terms.valid()) {
			return value;
		}
		FieldExpression.Term term = terms.current();
		switch (term.token) {
		case OpenBrace:
			// An explicit bracket keeps the inner expression as left and its CloseBrace, when
			// present, as right, so flattening can reproduce both.
			value = new Token(terms);
			terms.next();
			value.left = buildAddSub(terms, search, source, line, lineNo);
			if (terms.valid() && terms.current().token == FieldExpression.Token.CloseBrace) {
				value.right = new Token(terms);
				terms.next();
			}
			break;
		case Inline:
			value = new Token(terms);
			terms.next();
			// Inline content extends to the next operator, and a directly following Inline run
			// becomes the right child.
			if (terms.valid() && terms.current().token != FieldExpression.Token.Operator) {
				value.left = buildAddSub(terms, search, source, line, lineNo);
			}
			if (terms.valid() && terms.current().token == FieldExpression.Token.Inline) {
				value.right = buildAddSub(terms, search, source, line, lineNo);
			}
			break;
		case SoftBrace:
			value = new Token(terms);
			terms.next();
			// A soft bracket holds a single value, not a whole expression.
			value.left = buildValue(terms, search, source, line, lineNo);
			if (terms.valid() && terms.current().token == FieldExpression.Token.CloseSoftBrace) {
				value.right = new Token(terms);
				terms.next();
			}
			break;
		case Function:
			value = new Token(term);
			terms.next();
			switch (term.item.function) {
			case FirstValue:
			case AddSeparators:
			case DaysBetween:
			case AddDays:
			case MonthsBetween:
			case AddMonths:
			case RegexpSubstr:
				// functions with a list of arguments
				boolean brace = false;
				if (terms.valid() && terms.current().token == FieldExpression.Token.OpenBrace) {
					value.left = new Token(terms);
					brace = true;
					terms.next();
				}
				while (terms.valid() && terms.current().token != FieldExpression.Token.Operator) {
					Token token = buildAddSub(terms, search, source, line, lineNo);
					// An argument that cannot be parsed fails the search. The reported position
					// falls back to the term count when lineNo is negative.
					if (token == null) {
						if (line == null) {
							line = "номер строки ";
						}
						int no = lineNo < 0 ? terms.size(): lineNo;
						throw new Search.Exception(search, "Ошибка в выражении в " + source + " (" + line + ": "+ no + ")");
					}
					value.addArg(token);
					if (terms.valid() && brace && terms.current().token == FieldExpression.Token.CloseBrace) {
						value.right = new Token(terms);
						terms.next();
						break;
					}
				}
				break;
			default:
				// Other functions take the following expression as their operand.
				value.left = buildAddSub(terms, search, source, line, lineNo);
			}
			if (terms.valid() && terms.current().token == FieldExpression.Token.CloseSoftBrace) {
				// A trailing CloseSoftBrace is kept as the right child of the operand, so
				// flattening writes it back after it.
				if (value.left != null) {
					value.left.right = new Token(terms);
				}
				terms.next();
			}
			break;
		case Argument:
			value = new Token(term);
			terms.next();
			break;
		default:
		}
		return value;
	}

	/**
	 * Shared soft-bracket terms used to wrap Mod operands when flattening.
	 */
	private static final FieldExpression.Term osb = new FieldExpression.Term(FieldExpression.Token.SoftBrace, null);
	private static final FieldExpression.Term csb = new FieldExpression.Term(FieldExpression.Token.CloseSoftBrace, null);

	/**
	 * Flattens the tree back into terms in the order generateTerm expects: operators in order,
	 * functions before their operands, brackets around their content. List arguments that are
	 * ignored are skipped.
	 */
	private static void buildExpression(Token token, FieldExpression.Terms terms) {
		if (token == null) {
			return;
		}
		switch (token.term.token) {
		case OpenBrace:
		case SoftBrace:
			break;
		case Operator:
			// Mod is emitted in function form
			if (token.term.item.function == Function.Mod) {
				terms.add(new FieldExpression.Term(FieldExpression.Token.Function, token.term.item));
				if (token.left != null) {
					terms.add(osb);
					buildExpression(token.left, terms);
					terms.add(csb);
				}
				if (token.right != null) {
					terms.add(osb);
					buildExpression(token.right, terms);
					terms.add(csb);
				}
				return;
			}
			buildExpression(token.left, terms);
			terms.add(token.term);
			buildExpression(token.right, terms);
			return;
		case Inline:
			// The Inline marker comes first, then its content and continuation.
			terms.add(token.term);
			if (token.left != null) {
				buildExpression(token.left, terms);
			}
			if (token.right != null) {
				buildExpression(token.right, terms);
			}
			return;
		case Function:
			switch (token.term.item.function) {
			case FirstValue:
			case AddSeparators:
			case DaysBetween:
			case AddDays:
			case MonthsBetween:
			case AddMonths:
			case RegexpSubstr:
				// The list function term, its opening brace, each live argument and its closing
				// brace are written in that order.
				terms.add(token.term);
				if (token.left != null) {
					terms.add(token.left.term);
				}
				for (Token arg: token.args) {
					if (arg.ignored) {
						continue;
					}
					buildExpression(arg, terms);
				}
				if (token.right != null) {
					terms.add(token.right.term);
				}
				return;
			default:
				break;
			}
			break;
		case Argument:
			// An argument may carry an inline continuation in its left slot, written right after
			// it.
			terms.add(token.term);
			if (token.left != null) {
				buildExpression(token.left, terms);
			}
			return;
		case Concat:
			// A Concat node writes only its two parts.
			if (token.left != null) {
				buildExpression(token.left, terms);
			}
			if (token.right != null) {
				buildExpression(token.right, terms);
			}
			return;
		default:
			return;
		}
		// Brackets and simple functions end up here: the opening term, the content, then the
		// stored closing term when there is one.
		terms.add(token.term);
		buildExpression(token.left, terms);
		if (token.right != null) {
			terms.add(token.right.term);
		}
	}
}
