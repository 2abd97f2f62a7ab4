package ru.brivaren.melbet.outcomes.simple;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brivaren.melbet.outcomedef.BitParamCodec;
import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.EnumParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.ParamCodec;

/**
 * Простая линия с двумя параметрами. Первый параметр - перечисляемый.
 * Его значения занимают весь диапазон допустимых значений соответствующей константы того перечисляемого типа,
 * к которому он относится. Второй параметр - логический.
 */
public final class EnumWithBoolean implements Outcome {

	public static final long ID = -7614651484559424409L;
	private static final Pattern REGEX = Pattern.compile("ru.brivaren.melbet.outcomes.simple.EnumWithBoolean#([^.]+)\\(([^)]+)\\)");
	private static final String PATTERN = "ru.brivaren.melbet.outcomes.simple.EnumWithBoolean#%s(%s)";

	/*
	Поля с параметрами данного исхода.
	 */
	private final Rn rn;
	private final boolean on;

	private EnumWithBoolean(Rn rn, boolean on) {
		this.rn = rn;
		this.on = on;
	}

	public String getSport() { return "simple"; }

	/**
	 * 
	 * Возвращает значение параметра rn для этого исхода.
	 * Соответствует параметру $[1] в наименовании линии. Значение выбрано из перечисления Rn.
	 * 
	 */
	public Rn getRn() { return rn; }

	/**
	 * Возвращает значение параметра on для этого исхода.
	 * Соответствует параметру $[2] в наименовании линии.
	 *
	 */
	public boolean getOn() { return on; }

	@Override
	public String toString() {
		return String.format(PATTERN, rn, on);
	}

	/**
	 * Создаёт экземпляр исхода на основании строкового представления.
	 * @param str строка, из которой десериализуется исход.
	 *       Строка должна соответствовать формату toString() данного исхода и не должна иметь дополнительных символов.
	 * @throws ru.brivaren.melbet.outcomedef.OutcomeDeserializationException в случае любых ошибок в процессе
	 *          десериализации.
	 */
	public static EnumWithBoolean fromString(String str) {

		Matcher m = REGEX.matcher(str);

		if (m.matches()) {
			/*
			 * Step 1. Determine the values of parameters for the outcome.
			 */
			Rn _rn = Rn.valueOf(m.group(1));
			boolean _on = Boolean.valueOf(m.group(2));

			/*
			 * Step 2. Create a new instance of the outcome with the specified parameters.
			 */
			EnumWithBoolean result = new EnumWithBoolean(_rn, _on);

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
		ParamCodec rn = new EnumParamCodec(Rn.class).setValue(this.rn);
		ParamCodec on = new BitParamCodec().setValue(this.on);
		CompositeParamCodec pc = new CompositeParamCodec(rn, on);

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
	public static EnumWithBoolean fromLong(long val) {

		EnumParamCodec<Rn> rn = new EnumParamCodec(Rn.class);
		BitParamCodec on = new BitParamCodec();
		CompositeParamCodec pc = new CompositeParamCodec(rn, on);

		// Removing the two controlling bits.
		val = val & 0x3fffffffffffffffL;

		pc.setOrderValue(val);

		return new EnumWithBoolean(rn.getValue(), on.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof EnumWithBoolean)) return false;
		EnumWithBoolean other = (EnumWithBoolean)o;
		return (other.rn == this.rn) && (other.on == this.on);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.rn, this.on);
	}

	public static enum Rn { home, draw, away }

	public static EnumWithBoolean home(boolean on){
		final Rn rn = Rn.home;
		return new EnumWithBoolean(rn, on);
	}

	public static EnumWithBoolean draw(boolean on){
		final Rn rn = Rn.draw;
		return new EnumWithBoolean(rn, on);
	}

	public static EnumWithBoolean away(boolean on){
		final Rn rn = Rn.away;
		return new EnumWithBoolean(rn, on);
	}
}
