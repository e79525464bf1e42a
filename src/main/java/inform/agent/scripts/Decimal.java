package inform.agent.scripts;

import inform.agent.db.types.ValueCaster;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * <p>
 * Обертка над классом java.math.BigDecimal
 * </p>
 * 
 * <p>
 * Тип Decimal может использоваться как для хранения чисел большей разрядности
 * чем тип Number, так и для устранения ошибки округления на последнем разряде.
 * Например, результатом a = 1.435*100 в JavaScript будет число 143.49999999999997
 * в то время как new Decimal(1.435).mul(100) равно 143.5, как при человеческом вычислении вручную.
 * </p>
 * 
 * <p>
 * Конструкция {@code jsConstructor}(Number) архитектурно вызывает метод {@code jsFunction_assign},
 * хотя вызов {@code jsFunction_assign} возможен только с некоторого уже существующего объекта.
 * </p>
 */
public class Decimal extends ScriptableObject {
	/** Число, представление которого представляет этот объект */
	private BigDecimal number;
	
	/** Точность отображения числа по умолчанию */
	private static final int PRECISION_DIGITS = 15;
	
	/** Точность отображения числа для числа большого порядка */
	private static final int PRECISION_DIGITS2 = 17;
	
	/** Количество символов в дробной части числа для делителя при делении */
	private static final int DECNUMDIGITS = 30;
	

	/**
	 * <p>
	 * Функция конструирования объекта, внутренне эквивалентна вызову уже существующего объекта 
	 * </p>
	 * 
	 * @param n представление числа (в любом формате)
	 * @return ссылка на новый объект Decimal
	 */
	public Object jsConstructor(Object n) {
		// The constructor reuses assign, so every input rule of assign (unwrapping, undefined as
		// zero, doubles passed through decimalString) applies to new Decimal(x) as well.
		jsFunction_assign(n);
		return this;
	}

	/**
	 * Возвращает обычное строковое представление числа
	 * 
	 * @return строка представляющая это число
	 */
	public Object jsFunction_toString() {
		return number.stripTrailingZeros().toPlainString();
	}
	
	/**
	 * Возвращает число в виде Number
	 * 
	 * @return число в виде Number
	 */
	public Object jsFunction_toNumber() {
		return number.doubleValue();
	}
	
	/**
	 * Возвращает строковое представление числа
	 * 
	 * @return строка представляющая это число
	 */
	@Override
	public String toString() {
		return number.stripTrailingZeros().toPlainString();
	}
	
	/**
	 * Возвращает число в типе double
	 * 
	 * @return число в типе double
	 */
	public double toDouble() {
		return number.doubleValue();
	}
	
	/**
	 * Присвоение числу нового значения
	 * 
	 * @param n новое число
	 * @return this
	 */
	public Object jsFunction_assign(Object n) {
		if(n instanceof NativeJavaObject)
			n = ((NativeJavaObject)n).unwrap();
		
		// Undefined means a call without an argument, which yields zero.
		if(n == Undefined.instance)
			number = new BigDecimal(0);
		else if(n instanceof Number) {
			// Doubles go through decimalString instead of new BigDecimal(double), which would keep
			// the full binary expansion; rounding to 15 or 17 digits is what turns 1.435 into
			// 1.435 rather than 1.43499999999999994...
			number = new BigDecimal(decimalString(((Number)n).doubleValue()));
		} else if(n instanceof Decimal) {
			// конечный разработчик как то решил скопировать Decimal?
			number = ((Decimal)n).number;
		} else {
			number = new BigDecimal(decimalString(ValueCaster.toDouble(n)));
		}
		
		return this;
	}

	/**
	 * Добавление числа
	 * 
	 * @param n добавляемое число (в любом типе)
	 * @return this
	 */
	public Object jsFunction_inc(Object n) {
		if(n instanceof NativeJavaObject)
			n = ((NativeJavaObject)n).unwrap();
		
		// Without an argument inc adds one, like the ++ operator.
		if(n == Undefined.instance)
			number = number.add(BigDecimal.ONE);
		else if(n instanceof String) {
			// A string is parsed exactly by BigDecimal; a malformed string throws
			// NumberFormatException into the script.
			number = number.add(new BigDecimal((String)n));
		} else if(n instanceof Number) {
			double d = ((Number)n).doubleValue();
			
			// A zero step returns early and keeps the current scale of number unchanged.
			if(d == 0.0)
				return this;
			
			number = number.add(new BigDecimal(decimalString(d)));
		} else if(n instanceof Decimal) {
			number = number.add(((Decimal)n).number);
		} else {
			double d = ValueCaster.toDouble(n);
			
			if(d == 0.0)
				return this;
			
			number = number.add(new BigDecimal(decimalString(d)));
		}
		
		return this;
	}

	/**
	 * Вычитание числа
	 * 
	 * @param n вычитаемое число (в любом типе)
	 * @return this
	 */
	public Object jsFunction_dec(Object n) {
		if(n instanceof NativeJavaObject)
			n = ((NativeJavaObject)n).unwrap();
		
		// Without an argument dec subtracts one.
		if(n == Undefined.instance)
			number = number.subtract(BigDecimal.ONE);
		else if(n instanceof String) {
			number = number.subtract(new BigDecimal((String)n));
		} else if(n instanceof Number) {
			double d = ((Number)n).doubleValue();
			
			if(d == 0.0)
				return this;
			
			number = number.subtract(new BigDecimal(decimalString(d)));
		} else if(n instanceof Decimal) {
			number = number.subtract(((Decimal)n).number);
		} else {
			double d = ValueCaster.toDouble(n);
			
			if(d == 0.0)
				return this;
			
			number = number.subtract(new BigDecimal(decimalString(d)));
		}
		
		return this;
	}

	/**
	 * Функция сложения чисел
	 * 
	 * Сигнатура вызова: add(число, число)
	 * 
	 * @param cx контекст выполняемого скрипта
	 * @param thisObj контекст исполнения функции
	 * @param args массив параметров (складываемые числа)
	 * @param funObj вызываемая функция
	 * @return объект, содержащий сумму чисел
	 */
	public static Object jsFunction_add(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// без аргументов сложение не имеет смысла, просто вернем исходный объект
		if(args == null || args.length == 0)
			return thisObj;
		
		// The loop accumulates into a local variable, so thisObj itself is never changed; the sum
		// is returned as a new Decimal.
		BigDecimal number = ((Decimal)thisObj).number;

		for(int i=0;i<args.length;i++) {
			Object n = args[i];
			
			if(n instanceof NativeJavaObject)
				n = ((NativeJavaObject)n).unwrap();

			// Undefined arguments are skipped rather than treated as one, unlike inc.
			if(n == Undefined.instance)
				continue;
			else if(n instanceof String) {
				number = number.add(new BigDecimal((String)n));
			} else if(n instanceof Number) {
				double d = ((Number)n).doubleValue();

				if(d == 0.0)
					continue;

				number = number.add(new BigDecimal(decimalString(d)));
			} else if(n instanceof Decimal) {
				number = number.add(((Decimal)n).number);
			} else {
				double d = ValueCaster.toDouble(n);

				if(d == 0.0)
					continue;

				number = number.add(new BigDecimal(decimalString(d)));
			}
		}
		
		Decimal nd = new Decimal(); 
		nd.number = number;
		
		Scriptable ps = thisObj.getParentScope();
		// The new object gets the same scope and Decimal prototype as thisObj so that script
		// methods such as mul can be called on the result.
		Scriptable proto = ScriptableObject.getClassPrototype(ps, thisObj.getClassName());
		
		nd.setParentScope(ps);
		nd.setPrototype(proto);

		return nd;
	}

	/**
	 * Статическая функция сложения чисел
	 * 
	 * Сигнатура вызова: Decimal.add(число, число)
	 * 
	 * @param cx контекст выполняемого скрипта
	 * @param thisObj корень области видимости
	 * @param args массив параметров (складываемые числа)
	 * @param funObj вызываемая функция
	 * @return объект, содержащий сумму чисел
	 */
	public static Object jsStaticFunction_add(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Decimal nd = new Decimal();
		nd.number = new BigDecimal(0);
		
		Scriptable ps = thisObj.getParentScope();
		// A top-level scope has no parent; then the temporary object stays unbound, and
		// jsFunction_add binds the result from that null scope.
		if(ps != null) {
			Scriptable proto = ScriptableObject.getClassPrototype(ps, thisObj.getClassName());
			nd.setParentScope(ps);
			nd.setPrototype(proto);
		}

		// Summation starts from zero, so Decimal.add() with no arguments returns this zero object
		// itself.
		return jsFunction_add(cx, nd, args, funObj);
	}

	/**
	 * Функция вычитания Decimal из Decimal
	 * 
	 * Сигнатура вызова: sub(число)
	 * 
	 * @param cx контекст выполняемого скрипта
	 * @param thisObj контекст исполнения функции (уменьшаемое число)
	 * @param args массив параметров (вычитаемые числа)
	 * @param funObj вызываемая функция
	 * @return объект, содержащий разность чисел
	 */
	public static Object jsFunction_sub(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// без аргументов вычитание не имеет смысла, просто вернем исходный объект
		if(args == null || args.length == 0)
			return thisObj;

		// Each argument is subtracted in turn from thisObj: sub(a, b) computes this - a - b.
		BigDecimal number = ((Decimal)thisObj).number;

		for(int i=0;i<args.length;i++) {
			Object n = args[i];
			
			if(n instanceof NativeJavaObject)
				n = ((NativeJavaObject)n).unwrap();

			if(n == Undefined.instance)
				continue;
			else if(n instanceof String) {
				number = number.subtract(new BigDecimal((String)n));
			} else if(n instanceof Number) {
				double d = ((Number)n).doubleValue();

				if(d == 0.0)
					continue;

				number = number.subtract(new BigDecimal(decimalString(d)));
			} else if(n instanceof Decimal) {
				number = number.subtract(((Decimal)n).number);
			} else {
				double d = ValueCaster.toDouble(n);

				if(d == 0.0)
					continue;

				number = number.subtract(new BigDecimal(decimalString(d)));
			}
		}
		
		Decimal nd = new Decimal();
		nd.number = number;
		
		Scriptable ps = thisObj.getParentScope();
		Scriptable proto = ScriptableObject.getClassPrototype(ps, thisObj.getClassName());
		
		nd.setParentScope(ps);
		nd.setPrototype(proto);

		return nd;
	}

	/**
	 * Статическая функция вычитания чисел
	 * 
	 * Сигнатура вызова: Decimal.sub(число, число)
	 * 
	 * @param cx контекст выполняемого скрипта
	 * @param thisObj корень области видимости
	 * @param args массив параметров (уменьшаемое и вычитаемые числа)
	 * @param funObj вызываемая функция
	 * @return объект, содержащий разность чисел
	 */
	public static Object jsStaticFunction_sub(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Decimal nd = new Decimal();
		
		// вычитание или только уменьшаемое?
		if(args != null && args.length != 0) {
			// первый операнд это базовый объект
			nd.jsFunction_assign(args[0]);
			// The first argument becomes the minuend, and only the rest are subtracted:
			// Decimal.sub(10, 3, 2) gives 5.
			args = Arrays.copyOfRange(args, 1, args.length);
		} else
			nd.number = new BigDecimal(0);

		// получаем ссылку на корень видимости для контекста,
		// на его прототип, привязываем вновь создаваемый объект
		// к корню области видимости и прототипу
		Scriptable ps = thisObj.getParentScope();
		
		// Falling back to thisObj itself keeps the scope non-null when the call comes from the
		// top-level scope.
		if(ps == null)
			ps = thisObj;
		
		Scriptable proto = ScriptableObject.getClassPrototype(ps, thisObj.getClassName());
		
		nd.setParentScope(ps);
		nd.setPrototype(proto);

		return jsFunction_sub(cx, nd, args, funObj);
	}

	/**
	 * Умножение на число
	 * 
	 * @param n множитель (в любом типе)
	 * @return произведение
	 */
	public Object jsFunction_mul(Object n) {
		if(n instanceof NativeJavaObject)
			n = ((NativeJavaObject)n).unwrap();
		
		Decimal nd = new Decimal(); 

		Scriptable ps = getParentScope();
		Scriptable proto = ScriptableObject.getClassPrototype(ps, getClassName());
		
		nd.setParentScope(ps);
		nd.setPrototype(proto);

		// Without an argument the result is a new object holding the same value.
		if(n == Undefined.instance)
			nd.number = number;
		else if(n instanceof String) {
			nd.number = number.multiply(new BigDecimal((String)n));
		} else if(n instanceof Number) {
			double d = ((Number)n).doubleValue();

			// Multiplying by zero returns plain ZERO with scale 0 instead of a zero carrying the
			// scale of the product.
			if(d == 0)
				nd.number = BigDecimal.ZERO;
			else
				nd.number = number.multiply(new BigDecimal(decimalString(d)));
		}  else if(n instanceof Decimal) {
			nd.number = number.multiply(((Decimal)n).number);
		} else {
			double d = ValueCaster.toDouble(n);

			if(d == 0.0)
				nd.number = BigDecimal.ZERO;
			else
				nd.number = number.multiply(new BigDecimal(decimalString(d)));
		}
		
		return nd;
	}

	/**
	 * Деление числа, представляемого этим объектом, на заданное число
	 * 
	 * @param n делитель (в любом представлении)
	 * @return результат деления
	 */
	public Object jsFunction_div(Object n) {
		if(n instanceof NativeJavaObject)
			n = ((NativeJavaObject)n).unwrap();
		
		Decimal nd = new Decimal(); 

		Scriptable ps = getParentScope();
		Scriptable proto = ScriptableObject.getClassPrototype(ps, getClassName());
		
		nd.setParentScope(ps);
		nd.setPrototype(proto);

		// RoundingMode.HALF_UP  - округление к ближайшему, 0.5 округляется вверх
		// 0.5 округляется 1; -0.5 округляется -1
		if(n == Undefined.instance)
			nd.number = number;
		else if(n instanceof String) {
			// при делении возникают числа с бесконечной дробной частью
		    // в этом случае используется обязательная константа количества цифр после запятой 
			nd.number = number.divide(new BigDecimal((String)n), DECNUMDIGITS, RoundingMode.HALF_UP);
		} else if(n instanceof Number) {
			double d = ((Number)n).doubleValue();

			// Division by zero, including a zero double, throws ArithmeticException; NaN or
			// infinity becomes the string NaN and fails to parse.
			nd.number = number.divide(new BigDecimal(decimalString(d)), DECNUMDIGITS, RoundingMode.HALF_UP);
		}  else if(n instanceof Decimal) {
			// Every quotient is cut to 30 digits after the point, for example 1/3 gives 0.333...3
			// with 30 threes.
			nd.number = number.divide(((Decimal)n).number, DECNUMDIGITS, RoundingMode.HALF_UP);
		} else {
			double d = ValueCaster.toDouble(n);

			nd.number = number.divide(new BigDecimal(decimalString(d)), DECNUMDIGITS, RoundingMode.HALF_UP);
		}
		
		return nd;
	}
	
	/**
	 * Округление числа с заданной точностью
	 * 
	 * @param n разряд округления: положительные значения округляют до десятков, сотен и т. д.,
	 *          отрицательные задают количество цифр после запятой; 0 округляет до ближайшего целого.
	 * @return число округленное до заданного разряда
	 */
	public Object jsFunction_round(Object n) {
		if(n instanceof NativeJavaObject)
			n = ((NativeJavaObject)n).unwrap();
		
		Decimal nd = new Decimal(); 

		Scriptable ps = getParentScope();
		Scriptable proto = ScriptableObject.getClassPrototype(ps, getClassName());
		
		nd.setParentScope(ps);
		nd.setPrototype(proto);

		// RoundingMode.HALF_UP  - округление к ближайшему, 0.5 округляется вверх
		// 0.5 округляется 1; -0.5 округляется -1
		if(n == Undefined.instance)
			nd.number = number.setScale(0, RoundingMode.HALF_UP);
		else if(n instanceof String) {
			// The argument is negated into a scale: round(-2) sets scale 2 (hundredths), round(2)
			// sets scale -2 (hundreds). A fractional argument throws ArithmeticException from
			// intValueExact.
			nd.number = number.setScale(-new BigDecimal((String)n).intValueExact(), RoundingMode.HALF_UP);
		} else if(n instanceof Number) {
			double d = ((Number)n).doubleValue();
			
			// Zero is handled separately because decimalString returns "0" here anyway; both paths
			// round to an integer.
			if(d == 0.0)
				nd.number = number.setScale(0, RoundingMode.HALF_UP);
			else
				nd.number = number.setScale(-new BigDecimal(decimalString(d)).intValueExact(), RoundingMode.HALF_UP);
		} else if(n instanceof Decimal) {
			nd.number = number.setScale(-((Decimal)n).number.intValueExact(), RoundingMode.HALF_UP);
		} else {
			double d = ValueCaster.toDouble(n);
			
			if(d == 0.0)
				nd.number = number.setScale(0, RoundingMode.HALF_UP);
			else
				nd.number = number.setScale(-new BigDecimal(decimalString(d)).intValueExact(), RoundingMode.HALF_UP);
		}
		
		return nd;
	}

	/** {@inheritDoc} */
	@Override
	public String getClassName() {
		return "Decimal";
	}
	
	 /**
	 * Предельно простой и быстрый аналог {@link Double#toString()}.
	 * Цель - не предельно надежное и точное преобразование, цель получение строкового 
	 * значения с 15-17 точными цифрами
	 * 
	 * 
	 * @param val значение для преобразования
	 * @return толковое строковое представление числа
	 */
	private static String decimalString(double val) {
		// Exponent and mantissa are read from the IEEE 754 bit layout: 11 exponent bits above 52
		// mantissa bits.
		long valBits = Double.doubleToLongBits(val);
		
		// смещенный двоичный порядок
		int exp = (int)((valBits >> 52) & 0x000007FF);
		
		// мантисса без скрытого бита
		long m = valBits & 0x000fffffffffffffL;

		// ноль (в том числе отрицательный)
		if(exp == 0 && m == 0)
			return "0";
		
		// бесконечность и NaN
		if(exp == 2047)
			return "NaN";
		
		// Denormals have exponent 0; shifting until the top mantissa bit is set lowers exp by the
		// number of leading zero bits.
		if(exp == 0) {
			// денормализованное число: уточняем порядок по старшему значащему биту
			for(long n = valBits;(n & 0x0008000000000000l) == 0; n = n<<1)
				exp--;
		}

		exp -= 1023;
		
		// десятичный порядок числа: 19728 / 65536 ~ log10(2)
		// помещено в качестве кода-заменителя вместо Math.floor(Math.log10(Math.pow(2, exp)))+1
		int exp10 = ((exp * 19728) >> 16) + 1;

		// Numbers from about 10^12 upward keep 17 digits so that large integers survive exactly.
		int precision = exp10 > 12 ? PRECISION_DIGITS2 : PRECISION_DIGITS;

		// целая мантисса из precision десятичных цифр
		long value = Math.round(val*Math.pow(10, precision - exp10));
		
		exp10 -= precision;
		
		String result = Long.toString(value) + "E" + exp10;
		
		return result;
	}

}
