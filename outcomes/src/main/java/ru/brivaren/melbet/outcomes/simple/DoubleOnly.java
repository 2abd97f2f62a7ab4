package ru.brivaren.melbet.outcomes.simple;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.ParamCodec;
import ru.brivaren.melbet.outcomedef.SemiIntParamCodec;

/**
 * Простая линия с одним вещественным параметром.
 */
public final class DoubleOnly implements Outcome {

	public static final long ID = 161569991523519068L;
	private static final Pattern REGEX = Pattern.compile("ru.brivaren.melbet.outcomes.simple.DoubleOnly#cash\\(([^)]+)\\)");
	private static final String PATTERN = "ru.brivaren.melbet.outcomes.simple.DoubleOnly#cash(%s)";

	/*
	Поля с параметрами данного исхода.
	 */
	private final double cash;

	private DoubleOnly(double cash) {
		this.cash = cash;
	}

	public String getSport() { return "simple"; }

	/**
	 * Возвращает значение параметра cash для этого исхода.
	 * Соответствует параметру $[1] в наименовании линии.
	 *
	 */
	public double getCash() { return cash; }

	@Override
	public String toString() {
		return String.format(PATTERN, cash);
	}

	/**
	 * Создаёт экземпляр исхода на основании строкового представления.
	 * @param str строка, из которой десериализуется исход.
	 *       Строка должна соответствовать формату toString() данного исхода и не должна иметь дополнительных символов.
	 * @throws ru.brivaren.melbet.outcomedef.OutcomeDeserializationException в случае любых ошибок в процессе
	 *          десериализации.
	 */
	public static DoubleOnly fromString(String str) {

		Matcher m = REGEX.matcher(str);

		if (m.matches()) {
			/*
			 * Step 1. Determine the values of parameters for the outcome.
			 */
			double _cash = Double.valueOf(m.group(1));

			/*
			 * Step 2. Create a new instance of the outcome with the specified parameters.
			 */
			DoubleOnly result = new DoubleOnly(_cash);

			/*
			 * Step 3. Return the created outcome.
			 */
			return result;
		} else {
			throw new OutcomeDeserializationException(String.format("String %s does not match %s.", str, REGEX.pattern()));
		}
	}

	public long getOutcomeId() {
		return ID;
	}

	public long toLong() {
		ParamCodec cash = new SemiIntParamCodec().setValue(this.cash);
		CompositeParamCodec pc = new CompositeParamCodec(cash);

		/*
		We hereby leave the first two bits of the long value unused.
		This is done to ensure that all long values representing this outcome
		are negative (i.e. have a one in their higher bit).
		In order to do this, first, we make sure that these bits are zero in the long value created from parameters.
		Then, we put a 1 in the higher bit of the long value.
		Since the long value, this time, is negative, all long values for this outcome
		are guaranteed to have a 1 in the higher bit. And, yet, each of those values will be unique.
		 */
		long result = pc.getOrderValue();
		result = result & 0x3fffffffffffffffL;
		result = result | 0x8000000000000000L;
		return result;
	}

	/**
	 * Десериализует исход из long значения.
	 * @param val long значение, из которого десериализуется исход.
	 *      Данное значение должно быть создано только с помощью toLong() данного исхода.
	 */
	public static DoubleOnly fromLong(long val) {

		SemiIntParamCodec cash = new SemiIntParamCodec();
		CompositeParamCodec pc = new CompositeParamCodec(cash);

		// Removing the two controlling bits.
		val = val & 0x3fffffffffffffffL;

		pc.setOrderValue(val);

		return new DoubleOnly(cash.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof DoubleOnly)) return false;
		DoubleOnly other = (DoubleOnly)o;
		return (other.cash == this.cash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.cash);
	}

	public static DoubleOnly cash(double cash){
		return new DoubleOnly(cash);
	}
}
