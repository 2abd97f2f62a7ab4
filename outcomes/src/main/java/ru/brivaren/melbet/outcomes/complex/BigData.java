package ru.brivaren.melbet.outcomes.complex;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brivaren.melbet.outcomedef.BitParamCodec;
import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.EnumParamCodec;
import ru.brivaren.melbet.outcomedef.IntParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.ParamCodec;
import ru.brivaren.melbet.outcomedef.SemiIntParamCodec;

/**
 * Линия, содержащая несколько параметров, некоторые из которых имеют доступные значения при генерации имени.
 */
public final class BigData implements Outcome {

	public static final long ID = 6298654068402638501L;
	private static final Pattern REGEX = Pattern.compile("ru.brivaren.melbet.outcomes.complex.BigData#([^.]+).([^.]+)\\(([^)]+)\\).([^.]+)\\(([^)]+)\\).([^.]+)\\(([^)]+)\\).canDance\\(([^)]+)\\).birthYear\\(([^)]+)\\).cash\\(([^)]+)\\)");
	private static final String PATTERN = "ru.brivaren.melbet.outcomes.complex.BigData#%s.%s(%s).%s(%s).%s(%s).canDance(%s).birthYear(%s).cash(%s)";

	/*
	Поля с параметрами данного исхода.
	 */
	private final Team team;
	private final Mode mode;
	private final double points;
	private final Age age;
	private final int ageValue;
	private final Side side;
	private final boolean is;
	private final boolean canDance;
	private final int birthYear;
	private final double cash;

	private BigData(Team team, Mode mode, double points, Age age, int ageValue, Side side, boolean is, boolean canDance, int birthYear, double cash) {
		this.team = team;
		this.mode = mode;
		this.points = points;
		this.age = age;
		this.ageValue = ageValue;
		this.side = side;
		this.is = is;
		this.canDance = canDance;
		this.birthYear = birthYear;
		this.cash = cash;
	}

	public String getSport() { return "complex"; }

	/**
	 * 
	 * Возвращает значение параметра team для этого исхода.
	 * Соответствует параметру $[1] в наименовании линии. Значение выбрано из перечисления Team.
	 * 
	 */
	public Team getTeam() { return team; }

	/**
	 * 
	 * Возвращает значение параметра mode для этого исхода.
	 * Соответствует параметру $[2] в наименовании линии. Значение выбрано из перечисления Mode.
	 * 
	 */
	public Mode getMode() { return mode; }

	/**
	 * Возвращает значение параметра points для этого исхода.
	 * Соответствует параметру $[3] в наименовании линии.
	 *
	 */
	public double getPoints() { return points; }

	/**
	 * 
	 * Возвращает значение параметра age для этого исхода.
	 * Соответствует параметру $[4] в наименовании линии. Значение выбрано из перечисления Age.
	 * 
	 */
	public Age getAge() { return age; }

	/**
	 * Возвращает значение параметра ageValue для этого исхода.
	 * Соответствует параметру $[5] в наименовании линии.
	 *
	 */
	public int getAgeValue() { return ageValue; }

	/**
	 * 
	 * Возвращает значение параметра side для этого исхода.
	 * Соответствует параметру $[6] в наименовании линии. Значение выбрано из перечисления Side.
	 * 
	 */
	public Side getSide() { return side; }

	/**
	 * Возвращает значение параметра is для этого исхода.
	 * Соответствует параметру $[7] в наименовании линии.
	 *
	 */
	public boolean getIs() { return is; }

	/**
	 * Возвращает значение параметра canDance для этого исхода.
	 * Соответствует параметру $[8] в наименовании линии.
	 *
	 */
	public boolean getCanDance() { return canDance; }

	/**
	 * Возвращает значение параметра birthYear для этого исхода.
	 * Соответствует параметру $[9] в наименовании линии.
	 *
	 */
	public int getBirthYear() { return birthYear; }

	/**
	 * Возвращает значение параметра cash для этого исхода.
	 * Соответствует параметру $[10] в наименовании линии.
	 *
	 */
	public double getCash() { return cash; }

	@Override
	public String toString() {
		return String.format(PATTERN, team, mode, points, age, ageValue, side, is, canDance, birthYear, cash);
	}

	/**
	 * Создаёт экземпляр исхода на основании строкового представления.
	 * @param str строка, из которой десериализуется исход.
	 *       Строка должна соответствовать формату toString() данного исхода и не должна иметь дополнительных символов.
	 * @throws ru.brivaren.melbet.outcomedef.OutcomeDeserializationException в случае любых ошибок в процессе
	 *          десериализации.
	 */
	public static BigData fromString(String str) {

		Matcher m = REGEX.matcher(str);

		if (m.matches()) {
			/*
			 * Step 1. Determine the values of parameters for the outcome.
			 */
			Team _team = Team.valueOf(m.group(1));
			Mode _mode = Mode.valueOf(m.group(2));
			double _points = Double.valueOf(m.group(3));
			Age _age = Age.valueOf(m.group(4));
			int _ageValue = Integer.valueOf(m.group(5));
			Side _side = Side.valueOf(m.group(6));
			boolean _is = Boolean.valueOf(m.group(7));
			boolean _canDance = Boolean.valueOf(m.group(8));
			int _birthYear = Integer.valueOf(m.group(9));
			double _cash = Double.valueOf(m.group(10));

			/*
			 * Step 2. Create a new instance of the outcome with the specified parameters.
			 */
			BigData result = new BigData(_team, _mode, _points, _age, _ageValue, _side, _is, _canDance, _birthYear, _cash);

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
		ParamCodec team = new EnumParamCodec(Team.class).setValue(this.team);
		ParamCodec mode = new EnumParamCodec(Mode.class).setValue(this.mode);
		ParamCodec points = new SemiIntParamCodec().setValue(this.points);
		ParamCodec age = new EnumParamCodec(Age.class).setValue(this.age);
		ParamCodec ageValue = new IntParamCodec().setValue(this.ageValue);
		ParamCodec side = new EnumParamCodec(Side.class).setValue(this.side);
		ParamCodec is = new BitParamCodec().setValue(this.is);
		ParamCodec canDance = new BitParamCodec().setValue(this.canDance);
		ParamCodec birthYear = new IntParamCodec().setValue(this.birthYear);
		ParamCodec cash = new SemiIntParamCodec().setValue(this.cash);
		CompositeParamCodec pc = new CompositeParamCodec(team, mode, points, age, ageValue, side, is, canDance, birthYear, cash);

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
	public static BigData fromLong(long val) {

		EnumParamCodec<Team> team = new EnumParamCodec(Team.class);
		EnumParamCodec<Mode> mode = new EnumParamCodec(Mode.class);
		SemiIntParamCodec points = new SemiIntParamCodec();
		EnumParamCodec<Age> age = new EnumParamCodec(Age.class);
		IntParamCodec ageValue = new IntParamCodec();
		EnumParamCodec<Side> side = new EnumParamCodec(Side.class);
		BitParamCodec is = new BitParamCodec();
		BitParamCodec canDance = new BitParamCodec();
		IntParamCodec birthYear = new IntParamCodec();
		SemiIntParamCodec cash = new SemiIntParamCodec();
		CompositeParamCodec pc = new CompositeParamCodec(team, mode, points, age, ageValue, side, is, canDance, birthYear, cash);

		// Removing the two controlling bits.
		val = val & 0x3fffffffffffffffL;

		pc.setOrderValue(val);

		return new BigData(team.getValue(), mode.getValue(), points.getValue(), age.getValue(), ageValue.getValue(), side.getValue(), is.getValue(), canDance.getValue(), birthYear.getValue(), cash.getValue());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof BigData)) return false;
		BigData other = (BigData)o;
		return (other.team == this.team) && (other.mode == this.mode) && (other.points == this.points) && (other.age == this.age) && (other.ageValue == this.ageValue) && (other.side == this.side) && (other.is == this.is) && (other.canDance == this.canDance) && (other.birthYear == this.birthYear) && (other.cash == this.cash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.team, this.mode, this.points, this.age, this.ageValue, this.side, this.is, this.canDance, this.birthYear, this.cash);
	}

	public static enum Team { first, second }
	public static enum Mode { under, over }
	public static enum Age { yang, old }
	public static enum Side { light, dark }

	public static Builder1 first(){
		final Team team = Team.first;
		return new Builder1(team);
	}

	public static Builder1 second(){
		final Team team = Team.second;
		return new Builder1(team);
	}

	public static class Builder1 {
		private final Team team;

		private Builder1(Team team){
			this.team = team;
		}

		public Builder2 under(double points){
			final Mode mode = Mode.under;
			return new Builder2(team, mode, points);
		}

		public Builder2 over(double points){
			final Mode mode = Mode.over;
			return new Builder2(team, mode, points);
		}
	}

	public static class Builder2 {
		private final Team team;
		private final Mode mode;
		private final double points;

		private Builder2(Team team, Mode mode, double points){
			this.team = team;
			this.mode = mode;
			this.points = points;
		}

		public Builder3 yang(int ageValue){
			final Age age = Age.yang;
			return new Builder3(team, mode, points, age, ageValue);
		}

		public Builder3 old(int ageValue){
			final Age age = Age.old;
			return new Builder3(team, mode, points, age, ageValue);
		}
	}

	public static class Builder3 {
		private final Team team;
		private final Mode mode;
		private final double points;
		private final Age age;
		private final int ageValue;

		private Builder3(Team team, Mode mode, double points, Age age, int ageValue){
			this.team = team;
			this.mode = mode;
			this.points = points;
			this.age = age;
			this.ageValue = ageValue;
		}

		public Builder4 light(boolean is){
			final Side side = Side.light;
			return new Builder4(team, mode, points, age, ageValue, side, is);
		}

		public Builder4 dark(boolean is){
			final Side side = Side.dark;
			return new Builder4(team, mode, points, age, ageValue, side, is);
		}
	}

	public static class Builder4 {
		private final Team team;
		private final Mode mode;
		private final double points;
		private final Age age;
		private final int ageValue;
		private final Side side;
		private final boolean is;

		private Builder4(Team team, Mode mode, double points, Age age, int ageValue, Side side, boolean is){
			this.team = team;
			this.mode = mode;
			this.points = points;
			this.age = age;
			this.ageValue = ageValue;
			this.side = side;
			this.is = is;
		}

		public Builder5 canDance(boolean canDance){
			return new Builder5(team, mode, points, age, ageValue, side, is, canDance);
		}
	}

	public static class Builder5 {
		private final Team team;
		private final Mode mode;
		private final double points;
		private final Age age;
		private final int ageValue;
		private final Side side;
		private final boolean is;
		private final boolean canDance;

		private Builder5(Team team, Mode mode, double points, Age age, int ageValue, Side side, boolean is, boolean canDance){
			this.team = team;
			this.mode = mode;
			this.points = points;
			this.age = age;
			this.ageValue = ageValue;
			this.side = side;
			this.is = is;
			this.canDance = canDance;
		}

		public Builder6 birthYear(int birthYear){
			return new Builder6(team, mode, points, age, ageValue, side, is, canDance, birthYear);
		}
	}

	public static class Builder6 {
		private final Team team;
		private final Mode mode;
		private final double points;
		private final Age age;
		private final int ageValue;
		private final Side side;
		private final boolean is;
		private final boolean canDance;
		private final int birthYear;

		private Builder6(Team team, Mode mode, double points, Age age, int ageValue, Side side, boolean is, boolean canDance, int birthYear){
			this.team = team;
			this.mode = mode;
			this.points = points;
			this.age = age;
			this.ageValue = ageValue;
			this.side = side;
			this.is = is;
			this.canDance = canDance;
			this.birthYear = birthYear;
		}

		public BigData cash(double cash){
			return new BigData(team, mode, points, age, ageValue, side, is, canDance, birthYear, cash);
		}
	}
}
