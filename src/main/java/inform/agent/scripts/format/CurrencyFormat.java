/*
 * Spells numbers out in Russian words, either as a number with a fractional part or as a money
 * amount in rubles and kopecks or dollars and cents. Both public methods format the double with a
 * fixed precision, turn the decimal point into a comma, trim trailing zeros and split the text
 * into integer and fraction digit strings. NumberToSpell turns a digit string into words three
 * digits at a time from the right, using Num000toStr for each group and choosing grammatical
 * gender and scale-word endings, while the Ending helpers pick a noun ending from the last one or
 * two digits. All methods are static and share no state.
 */
package inform.agent.scripts.format;

public class CurrencyFormat
{
	
	//==========================================================================
	public CurrencyFormat()
	{
	}

	
	
	

    //==========================================================================
	public static final int snkFull = 0;  // Целая/дробная форма
	public static final int snkInt = 1;   // Только целая форма
	public static final int snkFrac = 2;  // Только дробная форма



    //==========================================================================
	private static String NumberToSpell(String s)
	{
		// With isIntPart false the units group uses feminine forms, for example "1" spells as
		// "одна ".
		return NumberToSpell(s, false);
	}

    //==========================================================================
	private static String EndingOfNumber(String val)
	{
		String[] wordEnding = {"ых","ая","ых","ых","ых","ых","ых","ых","ых","ых"};
		// The last digit picks the genitive-plural or feminine-singular ending; 10 to 19 take the
		// genitive plural.
		char lastChar =
			  (val.length() - 1 > 0 && val.charAt(val.length() - 1) == '1')
			  ? '1' : val.charAt(val.length() - 1);
		// For example "21" gives index 1 and "ая", while "12" gives index 0 and "ых".
		return wordEnding[(val.length() > 1 && val.charAt(val.length() - 2) == '1') ? 0 : Integer.parseInt(String.valueOf(lastChar))];
	}

    //==========================================================================
	private static char IIF(boolean i, char s1, char s2)
	{
		return i ? s1 : s2;
	}
	private static String IIF(boolean i, String s1, String s2)
	{
		return i ? s1 : s2;
	}

    //==========================================================================
	private static String Num000toStr(String s, boolean woman)
	{
		String[] c100 = {"", "сто ",  "двести ", "триста ", "четыреста ", "пятьсот ", "шестьсот ", "семьсот ", "восемьсот ", "девятьсот "};
		String[] c10 =  {"", "десять ", "двадцать ", "тридцать ", "сорок ", "пятьдесят ", "шестьдесят ", "семьдесят ", "восемьдесят ", "девяносто "};
		String[] c11 =  {"", "один", "две", "три", "четыр", "пят", "шест", "сем", "восем", "девят"};
		String[] c1f =  {"", "один ", "два ", "три ", "четыре ", "пять ", "шесть ", "семь ", "восемь ", "девять "};
		String[] c1t =  {"", "одна ", "две ", "три ", "четыре ", "пять ", "шесть ", "семь ", "восемь ", "девять "};


		// s must hold exactly three digit characters: hundreds, tens and units.
		int zero_c = Integer.parseInt(String.valueOf(s.charAt(0)));
		int first_c = Integer.parseInt(String.valueOf(s.charAt(1)));
		int second_c = Integer.parseInt(String.valueOf(s.charAt(2)));

		// A tens digit of 1 with a nonzero unit takes a stem plus "надцать", so "015" gives
		// "пятнадцать "; otherwise the tens word is followed by the unit word in the chosen
		// gender, so "010" gives "десять ".
		return c100[zero_c] + IIF(s.charAt(1) == '1' && s.charAt(2) > '0', c11[second_c] + "надцать ", c10[first_c] + (woman ? c1t[second_c] : c1f[second_c]));
	}


    //==========================================================================
	private static String NumberToSpell(String s, boolean isIntPart)
	{
		// At most six groups, eighteen digits, are spelled; any higher digits are ignored.
		int Max000 = 6;
		int MaxPosition = 18;

		String[] c1000 = {"", "тысяч", "миллион", "миллиард", "триллион", "квадриллион", "квинтиллион"};
		// Only the thousands group is feminine, which also picks the wt endings for its scale
		// word.
		boolean[] c1000w = {false, true, false, false, false, false, false};
		// Endings for masculine (wf) and feminine (wt) scale words, indexed by the group's last
		// digit.
		String[] wf = {"ов ", " ", "а ", "а ", "а ", "ов ", "ов ", "ов ", "ов ", "ов "};
		String[] wt = {" ", "а ", "и ", "и ", "и ", " ", " ", " ", " ", " "};

		// Наращиваемая строка-результат.
		String result = "";

		// Индекс текущего разряда
		int i = 0;

		// A leading minus is stripped before spelling and added back as a word at the end.
		boolean is_minus = !s.isEmpty() && s.charAt(0) == '-';
		if(is_minus)
		{
			s = s.substring(1);
		}


		// Главный цикл, обрабатывающий по 3 разряда из строки-параметра
		while(!(i >= Math.ceil(s.length() / (double)3) || i >= Max000))
		{
			// Получаем по 3 разряда из строки, начиная с конца
			String tmp = "00" + s;
			// The "00" pad keeps the leftmost group three characters long; for s = "12345" the
			// loop runs twice, taking "345" and then "012".
			int start_index = s.length() - i * 3 - 1;
			String s000 = tmp.substring(start_index, start_index + 3);

			// Thousands always use feminine forms, and so does the units group when the number is
			// not an integer part.
			boolean isw = c1000w[i] || (i == 0 && !isIntPart);

			// The scale word is added only above the units group and only for a nonzero group.
			if(i > 0 && !"000".equals(s000))
			{
				// A middle digit of 1 forces index 0, so "011" thousands give "тысяч " while "002"
				// gives "тысячи ".
				int iff = Integer.parseInt(String.valueOf(IIF(s000.charAt(1) == '1', '0', s000.charAt(2))));
				result = c1000[i] + (isw ? wt[iff] : wf[iff]) + result;
			}

			result = Num000toStr(s000, isw) + result;
			i++;
		}

		// An all-zero input spells nothing in any group, so it becomes "ноль".
		if(result.isEmpty())
		{
			result = "ноль";
		}

		if(is_minus)
		{
			result = "минус " + result;
		}

		return result;
	}

    //==========================================================================
	public static String NumberToSpelledString(double num, int prec, int kind, boolean showWhole)
	{
		// Indexed by the number of fraction digits, which the precision clamp below keeps within
		// range.
		String[] fracWord = {" ", " десят", " сот", " тысячн", " десятитысячн", " стотысячн", " миллионн", " десятимилинн", " триллионн"};

		String result = "";

		// Precision is clamped to the range 0 to 8.
		if(prec < 0)
		{
			prec = 0;
		}

		if(prec > 8)
		{
			prec = 8;
		}

		// A dot decimal separator is turned into the comma the search below looks for.
		String numStr = String.format("%100." + prec + "f", num).trim().replace('.', ',');


		int index = numStr.length();
		// Strips trailing zeros, for example "12,50" becomes "12,5". With prec 0 there is no
		// fraction part, so nothing is stripped.
		for(int i = numStr.length() - 1; prec > 0 && i > 0; i--)
		{
			if(numStr.charAt(i) != '0')
			{
				index = i + 1;
				break;
			}
		}
		numStr = numStr.substring(0, index);

		int dot_pos = numStr.indexOf(',');
		String int_part, frac_part;

		// Without a comma, as with precision 0, only the integer part is spelled and kind is
		// forced to snkInt; a value like "12," keeps its kind with an empty fraction, which the
		// branches below read as "0".
		if(dot_pos < 1)
		{
			int_part = numStr;
			frac_part = "";
			kind = snkInt;
		}
		else
		{
			int_part = numStr.substring(0, dot_pos);
			frac_part = numStr.substring(dot_pos + 1, numStr.length());
		}

		switch(kind)
		{
			case snkFull:
				// For 2.5 at precision 1 this spells the feminine "две" with "целых", then "пять"
				// with " десят" and "ых".
				result = NumberToSpell(int_part) + " цел" + EndingOfNumber(int_part);
				frac_part = !frac_part.isEmpty() ? frac_part : "0";
				result += " " + NumberToSpell(frac_part) + fracWord[frac_part.length()] + EndingOfNumber(frac_part);
			break;
			case snkInt:
				if(showWhole)
				{
					result = NumberToSpell(int_part) + " цел" + EndingOfNumber(int_part);
				}
				else
				{
					// Without the whole word the integer is spelled in masculine forms.
					result = NumberToSpell(int_part, true);
				}
			break;
			case snkFrac:
				frac_part = !frac_part.isEmpty() ? frac_part : "0";
				// This result begins with a space.
				result = " " + NumberToSpell(frac_part) + fracWord[frac_part.length()] + EndingOfNumber(frac_part);
			break;
		}

		return result;
	}



    //==========================================================================
	static final int crRus = 1;
	static final int crUs = 2;
	static final int crNone = 3;


    //==========================================================================
	private static String EndingDolPart(String val, int currency)
	{
		String[] rubEnding = {"ей","ь","я","я","я","ей","ей","ей","ей","ей"};
		String[] dolEnding = {"ов","","а","а","а","ов","ов","ов","ов","ов"};

		char lastChar =
			  (val.length() - 1 > 0 && val.charAt(val.length() - 1) == '1')
			? '1' : val.charAt(val.length() - 1);
		char prevChar =
			  (val.length() - 2 >= 0)
			? val.charAt(val.length() - 2) : '0';

		// When the second-last digit is 1 the plural is fixed, so "11" gives "рублей", while "22"
		// takes index 2 and gives "рубля".
		if(prevChar == '1')
		{
			switch(currency)
			{
				case crRus:
					return "рублей";
				case crUs:
					return "долларов";
			}
		}
		else
		{
			int idx = Integer.parseInt(String.valueOf(lastChar));
			switch(currency)
			{
				case crRus:
					return "рубл" + rubEnding[idx];
				case crUs:
					return "доллар" + dolEnding[idx];
			}
		}

		// Reached only for an unknown currency code.
		return "";
	}


    //==========================================================================
	private static String EndingCentPart(String val, int currency)
	{
		String[] copEnding = {"ек","йка","йки","йки","йки","ек","ек","ек","ек","ек"};
		String[] centEnding = {"ов","","а","а","а","ов","ов","ов","ов","ов"};

		char lastChar =
			  (val.length() - 1 > 0 && val.charAt(val.length() - 1) == '1')
			? '1' : val.charAt(val.length() - 1);
		// Same index rule as the whole part, so "21" gives "копейка" and "11" gives "копеек".
		int idx = (val.length() > 1 && val.charAt(val.length() - 2) == '1') ? 0 : Integer.parseInt(String.valueOf(lastChar));

		switch(currency)
		{
			case crRus:
				return "копе" + copEnding[idx];
			case crUs:
				return "цент" + centEnding[idx];
		}
		return "";
	}

    //==========================================================================
	public static String NumberToMoneyString(double num, boolean show_cents, int currency)
	{
		String result = "";

		// Money always carries two fraction digits before trimming.
		String numStr = String.format("%100.2f", num).trim().replace('.', ',');


		// Zero cents are cut back to a bare comma, "5,00" becomes "5,", while any nonzero cents
		// keep both digits, "5,50" stays "5,50".
		int index = numStr.length() - 1;
		for(int i = numStr.length() - 1; i > 0; i--)
		{
			if(numStr.charAt(i) != '0')
			{
				index = numStr.charAt(i) == ',' ? i + 1 : numStr.length();
				break;
			}
		}
		numStr = numStr.substring(0, index);

		int dot_pos = numStr.indexOf(',');
		String int_part, frac_part;

		if(dot_pos < 1)
		{
			int_part = numStr;
			frac_part = "";
		}
		else
		{
			int_part = numStr.substring(0, dot_pos);
			frac_part = numStr.substring(dot_pos + 1, numStr.length());
		}

		// The whole amount uses masculine forms, for example "1" gives "один рубль".
		result = NumberToSpell(int_part, true) + EndingDolPart(int_part, currency);

		// Cents are spelled only when asked for and nonzero.
		if(show_cents && !frac_part.isEmpty())
		{
			// Kopecks use feminine units and cents masculine ones, so "21" kopecks gives "двадцать
			// одна копейка".
			result += " " + NumberToSpell(frac_part, currency != crRus) + EndingCentPart(frac_part, currency);
		}

		return result;
	}

}
