package ru.brivaren.melbet.outcomes.simple;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brivaren.melbet.outcomedef.BitParamCodec;
import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.ParamCodec;

/**
 * Простая линия с одним булевым параметром.
 */
public final class BooleanOnly implements Outcome {

	public static final long ID = 4139342439596904350L;
	private static final Pattern REGEX = Pattern.compile("ru.brivaren.melbet.outcomes.simple.BooleanOnly#on\\(([^)]+)\\)");
	private static final String PATTERN = "ru.brivaren.melbet.outcomes.simple.BooleanOnly#on(%s)";

	/*
	Поля с параметрами данного исхода.
	 */
	private final boolean on;

	private BooleanOnly(boolean on) {
		this.on = on;
	}

	public String getSport() { return "simple"; }

	/**
	 * Возвращает значение параметра on для этого исхода.
	 * Соответствует параметру $[1] в наименовании линии.
	 *
	 */
	public boolean getOn() { return on; }

	@Override
	public String toString() {
		return String.format(PATTERN, on);
	}

	/**
	 * Создаёт экземпляр исхода на основании строкового представления.
	 * @param str строка, из которой десериализуется исход.
	 *       Строка должна соответствовать формату toString() данного исхода и не должна иметь дополнительных символов.
	 * @throws ru.brivaren.melbet.outcomedef.OutcomeDeserializationException в случае любых ошибок в процессе
	 *          десериализации.
	 */
	public static BooleanOnly fromString(String str) {

		Matcher m = REGEX.matcher(str);

		if (m.matches()) {
			/*
			 * Step 1. Determine the values of parameters for the outcome.
			 */
			boolean _on = Boolean.valueOf(m.group(1));

			/*
			 * Step 2. Create a new instance of the outcome with the specified parameters.
			 */
			BooleanOnly result = new BooleanOnly(_on);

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
		ParamCodec on = new BitParamCodec().setValue(this.on);
		CompositeParamCodec pc = new CompositeParamCodec(on);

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
	public static BooleanOnly fromLong(long val) {

		BitParamCodec on = new BitParamCodec();
		CompositeParamCodec pc = new CompositeParamCodec(on);

		// Removing the two controlling bits.
		val = val & 0x3fffffffffffffffL;

		pc.setOrderValue(val);

		return new BooleanOnly(on.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof BooleanOnly)) return false;
		BooleanOnly other = (BooleanOnly)o;
		return (other.on == this.on);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.on);
	}

	public static BooleanOnly on(boolean on){
		return new BooleanOnly(on);
	}
}
