/*
 * Generates, with JavaPoet, the source of one final class implementing Outcome from an
 * OutcomeDefinition whose parameters form a singly linked chain read through getNext. Almost every
 * define method walks that chain with forEachParameter in the same order, and an enum parameter's
 * optional additional parameter always comes right after it, so field, constructor argument, regex
 * group, format slot and codec positions line up across the generated members. The generated class
 * carries private final fields, a string form driven by the static REGEX and PATTERN fields, a
 * long form packed by CompositeParamCodec, and a fluent chain of static methods and nested
 * BuilderN classes that collects one parameter per step before calling the private constructor.
 * getJavaFile is the single entry point and assembles everything into a JavaFile in the package
 * named by the DefinitionsPackage.
 */
package ru.brivaren.melbet.outcomedef.gen;

import static javax.lang.model.element.Modifier.FINAL;
import static javax.lang.model.element.Modifier.PRIVATE;
import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;

import ru.brivaren.melbet.outcomedef.BitParamCodec;
import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.DefinitionsPackage;
import ru.brivaren.melbet.outcomedef.EnumOutcomeParameterDefinition;
import ru.brivaren.melbet.outcomedef.EnumParamCodec;
import ru.brivaren.melbet.outcomedef.IntParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDefinition;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.OutcomeParameterDefinition;
import ru.brivaren.melbet.outcomedef.ParamCodec;
import ru.brivaren.melbet.outcomedef.SemiIntParamCodec;
import ru.brivaren.melbet.outcomedef.SimpleOutcomeParameter;

/**
 * OutcomeJavaClass is a builder for java representation of outcome. It uses JavaPoet library
 * to generate java code
 */
public class OutcomeJavaClass {

    /**
     * Keyed by the names Class.getName gives for the primitives, that is double, int and boolean;
     * a parameter's getJavaTypeName is looked up here, so any other name yields null from get.
     */
    static final Map<String, TypeName> TYPE_DICT = new HashMap<>();

    // static field with mapping ParameterType to real java type. Use for generate proper datatype
    static {
        TYPE_DICT.put(double.class.getName(), TypeName.DOUBLE);
        TYPE_DICT.put(int.class.getName(), TypeName.INT);
        TYPE_DICT.put(boolean.class.getName(), TypeName.BOOLEAN);
    }

    // Top level outcome definition. Top level outcome's operations are used to generate
    // java outcome wrapper
    private final OutcomeDefinition definition;
    // package definition with static fields which related to generation output like package name
    // sport name etc.
    private final DefinitionsPackage definitionsPackage;

    /**
     * Create outcome java wrapper class generator
     *
     * @param definitionsPackage package definition required to generate java outcome class
     * @param definition         operation definition. All define*() operations are use top level
     *                           parameter definitions for generation.
     */
    public OutcomeJavaClass(DefinitionsPackage definitionsPackage,
            OutcomeDefinition definition) {
        this.definition = definition;
        this.definitionsPackage = definitionsPackage;
    }

    /**
     * Iterate over the parameter chain starting from the first parameter. The first parameter is
     * always visited; iteration stops at the end of the chain or before upToParam.
     *
     * @param definition    Definition for iteration. Used to read start of parameter list
     * @param upToParam     parameter before which the iteration stops
     * @param paramConsumer Consumer of BiConsumer<OutcomeParameterDefinition, Integer> format. First
     *                      parameter is element of parameters structure. Second parameter is
     *                      element position's in parameters structure. First element has position 0
     */
    static void forEachParameter(OutcomeDefinition definition,
            OutcomeParameterDefinition upToParam,
            BiConsumer<OutcomeParameterDefinition, Integer> paramConsumer) {
        // i counts the parameters already visited and is the index handed to the consumer,
        // starting at 0.
        int i = 0;
        OutcomeParameterDefinition param = definition.getParameter();
        // A do-while lets the first parameter be visited without being compared to upToParam, so
        // passing definition.getParameter() as upToParam walks the whole chain, while passing the
        // third parameter visits only indices 0 and 1. The first parameter must be non-null, since
        // it is handed to the consumer and then dereferenced.
        do {
            paramConsumer.accept(param, i++);
        } while ((param = param.getNext()) != null && param != upToParam);
    }

    /**
     * Generate java source file based on definition inside outcome definition passed in
     * constructor.
     *
     * @return Generated JavaFile definition
     */
    public JavaFile getJavaFile() {
        // The class takes the definition's simple class name and is later placed in the package
        // from definitionsPackage; every member below is added to this one builder.
        final TypeSpec.Builder classBuilder = TypeSpec.classBuilder(definition.getClassName());

        classBuilder.addModifiers(PUBLIC, FINAL);
        classBuilder.addSuperinterface(Outcome.class);

        // Adds ID, REGEX and PATTERN, which the generated getOutcomeId, fromString and toString
        // refer to by name.
        defineStaticPatterns(classBuilder);
        // Passing the first parameter as the stop point makes the walk cover the whole chain, so
        // the outer class gets one field and one constructor argument per parameter plus one per
        // enum additional parameter.
        defineFieldsAndConstructor(definition.getParameter(), classBuilder);
        defineGetSport(classBuilder);

        defineGetters(definition.getParameter(), classBuilder);
        defineToString(classBuilder);
        defineFromString(classBuilder);
        defineGetId(classBuilder);
        defineToLong(classBuilder);
        defineFromLong(classBuilder);
        defineEquals(classBuilder);
        defineHashCode(classBuilder);

        // Each enum parameter gets a public nested enum named by its Java type name with one
        // constant per listed value; the builder methods and fromString refer to it by that simple
        // name.
        forEachParameter(definition, definition.getParameter(), (param, i) -> {
            if (param instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition exParam = (EnumOutcomeParameterDefinition) param;
                final List<String> values = exParam.getValues();

                TypeSpec.Builder enumBuilder = TypeSpec
                        .enumBuilder(exParam.getJavaTypeName()).addModifiers(PUBLIC);
                values.forEach(enumBuilder::addEnumConstant);
                classBuilder.addType(enumBuilder.build());
            }
        });

        // Builds the fluent creation chain. With parameters a (int), b (enum X, Y) and c
        // (boolean), the outer class gets static a(int a) returning new Builder1(a); Builder1
        // holds field a and has X() and Y() returning new Builder2(a, b); Builder2 holds a and b
        // and has c(boolean c) returning the outer class. Builder numbers equal the parameter
        // index, so there is no Builder0.
        forEachParameter(definition, definition.getParameter(), (param, i) -> {
            if (i == 0) {
                for (final MethodSpec.Builder methodBuilder : getMethodBuilder(i, param)) {
                    methodBuilder.addModifiers(PUBLIC, STATIC);
                    classBuilder.addMethod(methodBuilder.build());
                }
            } else {
                final TypeSpec.Builder paramBuilderClass = getParamBuilder(i, param);
                // Fields and constructor arguments cover only the parameters before this one,
                // because param is the stop point of the walk; the constructor is private, which
                // the enclosing class and sibling nested classes may still call.
                defineFieldsAndConstructor(param, paramBuilderClass);
                paramBuilderClass.addModifiers(PUBLIC, STATIC);
                classBuilder.addType(paramBuilderClass.build());
            }
        });

        final TypeSpec typeSpec = classBuilder.build();
        // Four-space indentation, and no import lines are written for java.lang types such as
        // String and Override.
        return JavaFile.builder(definitionsPackage.getPackageName(), typeSpec).indent("    ")
                .skipJavaLangImports(true).build();
    }

    private void defineGetSport(TypeSpec.Builder classBuilder) {
        final MethodSpec.Builder getSportBuilder =
                MethodSpec.methodBuilder("getSport").addAnnotation(Override.class)
                        .addModifiers(PUBLIC).returns(String.class);
        // The sport is written into the generated source as a string literal, escaped by $S.
        getSportBuilder.addStatement("return $S", definitionsPackage.getSport());

        classBuilder.addMethod(getSportBuilder.build());

    }

    private void defineGetId(TypeSpec.Builder classBuilder) {
        final MethodSpec.Builder getIdBuilder =
                MethodSpec.methodBuilder("getOutcomeId").addAnnotation(Override.class)
                        .addModifiers(PUBLIC).returns(long.class);
        // Returns the static ID field that defineStaticPatterns adds.
        getIdBuilder.addStatement("return ID");

        classBuilder.addMethod(getIdBuilder.build());

    }

    private void defineToLong(TypeSpec.Builder classBuilder) {
        final MethodSpec.Builder toLongBuilder =
                MethodSpec.methodBuilder("toLong").addAnnotation(Override.class)
                        .addModifiers(PUBLIC).returns(long.class);
        // The generated expression is one CompositeParamCodec constructor call with one nested
        // codec per field in chain order; each $T and $N placeholder gets its argument appended to
        // stmtParams in the same order it appears in the text.
        StringBuilder resultStmt = new StringBuilder("long longParamsValue = new $T(\n");
        List<Object> stmtParams = new ArrayList<>();

        // Fills the leading $T of the statement.
        stmtParams.add(CompositeParamCodec.class);

        forEachParameter(definition, definition.getParameter(), (parameter, i) -> {
            if (i > 0) {
                resultStmt.append(",\n");
            }
            // The codec class is added first because every codec expression below starts with new
            // $T.
            stmtParams.add(getCodecClass(parameter));

            if (parameter instanceof EnumOutcomeParameterDefinition) {
                // Enum codecs are generic and take the enum's class; the placeholders are codec,
                // enum type, field name.
                resultStmt.append("new $T<>($T.class).setValue($N)");
                stmtParams.add(getParameterType(parameter));
                stmtParams.add(parameter.getParamName());
                SimpleOutcomeParameter additionalParam =
                        ((EnumOutcomeParameterDefinition) parameter).getAdditionalParam();
                // The additional value follows its enum at once, the same order defineFromLong
                // declares its codecs in.
                if (additionalParam != null) {
                    resultStmt.append(",\n");
                    resultStmt.append("new $T().setValue($N)");
                    stmtParams.add(getCodecClass(additionalParam));
                    stmtParams.add(additionalParam.getParamName());
                }
            } else {

                resultStmt.append("new $T().setValue($N)");
                stmtParams.add(parameter.getParamName());
            }
        });
        // For fields a (int) and kind (enum Kind) the statement reads long longParamsValue = new
        // CompositeParamCodec(new IntParamCodec().setValue(a), new
        // EnumParamCodec<>(Kind.class).setValue(kind)).getOrderValue().
        resultStmt.append(").getOrderValue()");
        toLongBuilder.addStatement(resultStmt.toString(), stmtParams.toArray());
        // clear the two top bits and mark the value with the sign bit
        toLongBuilder.addStatement("longParamsValue &= 0x3FFFFFFFFFFFFFFFL");
        // With a packed value of 0x5 the generated method returns 0x8000000000000005L, a negative
        // long; in every result bit 62 is 0 and bit 63 is 1.
        toLongBuilder.addStatement("longParamsValue |= 0x8000000000000000L");
        toLongBuilder.addStatement("return longParamsValue");
        MethodSpec toLongSpec = toLongBuilder.build();
        classBuilder.addMethod(toLongSpec);
    }

    /**
     * Chooses the codec emitted for a field: enums use EnumParamCodec, BOOLEAN uses BitParamCodec,
     * DECIMAL uses SemiIntParamCodec and every other type falls through to IntParamCodec. A
     * non-enum definition must be a SimpleOutcomeParameter, as it is cast without a check.
     */
    private Class<? extends ParamCodec> getCodecClass(
            OutcomeParameterDefinition parameterDefinition) {
        if (parameterDefinition instanceof EnumOutcomeParameterDefinition) {
            return EnumParamCodec.class;
        } else {
            SimpleOutcomeParameter parameter = (SimpleOutcomeParameter) parameterDefinition;
            switch (parameter.getType()) {
                case BOOLEAN:
                    return BitParamCodec.class;
                case DECIMAL:
                    return SemiIntParamCodec.class;
                default:
                    return IntParamCodec.class;
            }
        }
    }

    /**
     * Walks the chain up to currentParameter exclusive, so given the first parameter it covers
     * everything and given a later one only its predecessors; each visited parameter, and an
     * enum's additional parameter right after it, becomes a private final field and a constructor
     * argument in the same order.
     */
    private void defineFieldsAndConstructor(OutcomeParameterDefinition currentParameter,
            TypeSpec.Builder classBuilder) {
        final MethodSpec.Builder constructorBuilder = MethodSpec.constructorBuilder();
        forEachParameter(definition, currentParameter, (param, i) -> {
            addFieldAndParam(classBuilder, constructorBuilder, param);

            if (param instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition enumParam = (EnumOutcomeParameterDefinition) param;
                SimpleOutcomeParameter additionalParam = enumParam.getAdditionalParam();
                if (additionalParam != null) {
                    addFieldAndParam(classBuilder, constructorBuilder, additionalParam);
                }
            }
        });

        // Private, so the generated class is built through its chain methods, fromString or
        // fromLong.
        constructorBuilder.addModifiers(PRIVATE);
        classBuilder.addMethod(constructorBuilder.build());
    }

    /**
     * Called with the first parameter, so every field of the outer class gets a getter, enum
     * additional parameters included.
     */
    private void defineGetters(OutcomeParameterDefinition currentParameter,
            TypeSpec.Builder classBuilder) {
        forEachParameter(definition, currentParameter, (param, i) -> {
            addGetter(classBuilder, param);

            if (param instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition enumParam = (EnumOutcomeParameterDefinition) param;
                SimpleOutcomeParameter additionalParam = enumParam.getAdditionalParam();
                if (additionalParam != null) {
                    addGetter(classBuilder, additionalParam);
                }
            }
        });
    }

    /**
     * The getter name is get plus the parameter name with its first letter upper-cased by
     * StringUtils.capitalize, so line becomes getLine; its return type comes from
     * getParameterType, the same as the field's.
     */
    private void addGetter(TypeSpec.Builder classBuilder, OutcomeParameterDefinition param) {
        final MethodSpec getter =
                MethodSpec.methodBuilder("get" + StringUtils.capitalize(param.getParamName()))
                        .addModifiers(PUBLIC).returns(getParameterType(param))
                        .addStatement("return this.$N", param.getParamName()).build();
        classBuilder.addMethod(getter);

    }



    private void addFieldAndParam(TypeSpec.Builder classBuilder,
            MethodSpec.Builder constructorBuilder, OutcomeParameterDefinition param) {

        // Field and constructor parameter share name and type, which is why the generated
        // assignment qualifies the field with this.
        final TypeName parameterType = getParameterType(param);
        final FieldSpec.Builder fieldBuilder =
                FieldSpec.builder(parameterType, param.getParamName());

        fieldBuilder.addModifiers(PRIVATE, FINAL);
        final FieldSpec fieldSpec = fieldBuilder.build();
        classBuilder.addField(fieldSpec);

        final ParameterSpec.Builder constructorParamBuilder =
                ParameterSpec.builder(parameterType, param.getParamName());
        final ParameterSpec parameterSpec = constructorParamBuilder.build();

        constructorBuilder.addParameter(parameterSpec);
        constructorBuilder.addStatement("this.$N = $N", fieldSpec, parameterSpec);
    }

    /**
     * Appends package.ClassName, then # before the first parameter and . before each later one; an
     * enum contributes the substitution of itself and, if present, of its additional parameter,
     * while any other parameter contributes its name followed by its substitution. With package p,
     * class Total, an enum kind with additional line, then int period, and substitutions %s for
     * enums and (%s) otherwise, the result is p.Total#%s(%s).period(%s).
     */
    private void buildTemplateString(StringBuilder sb,
            Function<OutcomeParameterDefinition, String> substitution) {
        sb.append(definitionsPackage.getPackageName());
        sb.append(".");
        sb.append(definition.getClassName());
        forEachParameter(definition, definition.getParameter(), (currentParam, i) -> {
            sb.append(i == 0 ? "#" : ".");
            final SimpleOutcomeParameter valueParameter;
            if (currentParam instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition enumParam =
                        (EnumOutcomeParameterDefinition) currentParam;
                sb.append(substitution.apply(enumParam));
                if (enumParam.getAdditionalParam() != null) {
                    valueParameter = enumParam.getAdditionalParam();
                } else {
                    valueParameter = null;
                }
            } else {
                sb.append(currentParam.getParamName());
                valueParameter = (SimpleOutcomeParameter) currentParam;
            }
            if (valueParameter != null) {
                sb.append(substitution.apply(valueParameter));
            }
        });
    }

    private void defineToString(TypeSpec.Builder classBuilder) {
        final MethodSpec.Builder toStringBuilder = MethodSpec.methodBuilder("toString")
                .addAnnotation(Override.class).addModifiers(PUBLIC).returns(String.class);

        // Arguments follow PATTERN's slot order, each field with an enum's additional field right
        // after it; with the example in buildTemplateString a value could print as
        // p.Total#OVER(2.5).period(1).
        StringBuilder statementBuilder = new StringBuilder("return String.format(PATTERN");

        forEachParameter(definition, definition.getParameter(), (param, i) -> {
            statementBuilder.append(", this.");
            statementBuilder.append(param.getParamName());
            if (param instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition eparam = (EnumOutcomeParameterDefinition) param;
                if (eparam.getAdditionalParam() != null) {
                    statementBuilder.append(", this.");
                    statementBuilder.append(eparam.getAdditionalParam().getParamName());
                }
            }
        });

        statementBuilder.append(")");

        MethodSpec toStringSpec =
                toStringBuilder.addStatement(statementBuilder.toString()).build();
        classBuilder.addMethod(toStringSpec);
    }

    private void defineFromString(TypeSpec.Builder classBuilder) {
        // The outer class is referred to by its simple name in the generated code.
        TypeName selfTypeName = ClassName.bestGuess(definition.getClassName());
        final MethodSpec.Builder deserializeBuilder =
                MethodSpec.methodBuilder("fromString").addModifiers(PUBLIC, STATIC)
                        .addParameter(ParameterSpec.builder(String.class, "str").build())
                        .returns(selfTypeName);

        // matches() requires the whole string to fit REGEX, not just a prefix.
        deserializeBuilder.addStatement("$T matcher = REGEX.matcher(str)", Matcher.class)
                .beginControlFlow("if (matcher.matches())");
        List<String> constructorArguments = new ArrayList<>();
        // Regex groups are numbered from 1, so the counter starts at 0 and is pre-incremented; an
        // AtomicInteger is used because the lambda cannot reassign a captured local.
        final AtomicInteger groupIndex = new AtomicInteger(0);
        forEachParameter(definition, definition.getParameter(), (param, i) -> {

            // Group n holds the nth field in walk order, because each substitution
            // buildTemplateString emits contains exactly one capturing group and the emission
            // order is the same.
            processDeserializerParam(deserializeBuilder, constructorArguments, param,
                    groupIndex.incrementAndGet());

            if (param instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition eparam = (EnumOutcomeParameterDefinition) param;
                if (eparam.getAdditionalParam() != null) {

                    processDeserializerParam(deserializeBuilder, constructorArguments,
                            eparam.getAdditionalParam(), groupIndex.incrementAndGet());
                }
            }
        });
        // Constructor arguments are the local names declared above, joined by commas; a string
        // that does not match raises OutcomeDeserializationException naming the input and the
        // pattern.
        deserializeBuilder.addStatement("return new $T($N)", selfTypeName,
                String.join(", ", constructorArguments)).endControlFlow()
                .beginControlFlow("else").addStatement(
                "throw new $T(String.format(\"String %s does not match %s.\", str, REGEX.pattern()))",
                OutcomeDeserializationException.class).endControlFlow();

        classBuilder.addMethod(deserializeBuilder.build());
    }

    private void defineFromLong(TypeSpec.Builder classBuilder) {
        TypeName selfTypeName = ClassName.bestGuess(definition.getClassName());
        final MethodSpec.Builder deserializeBuilder =
                MethodSpec.methodBuilder("fromLong").addModifiers(PUBLIC, STATIC)
                        .addParameter(ParameterSpec.builder(long.class, "val").build())
                        .returns(selfTypeName);

        List<String> constructorArguments = new ArrayList<>();
        // Declares one codec local per field, named like the field, in the order toLong nests its
        // codecs, so CompositeParamCodec splits the value into the same slots it packed.
        forEachParameter(definition, definition.getParameter(), (parameter, i) -> {
            constructorArguments.add(parameter.getParamName());
            if (parameter instanceof EnumOutcomeParameterDefinition) {
                deserializeBuilder.addStatement("$T<$T> $N = new $T<>($T.class)",
                        getCodecClass(parameter), getParameterType(parameter),
                        parameter.getParamName(),
                        getCodecClass(parameter), getParameterType(parameter));
                SimpleOutcomeParameter additionalParam =
                        ((EnumOutcomeParameterDefinition) parameter).getAdditionalParam();
                if (additionalParam != null) {
                    constructorArguments.add(additionalParam.getParamName());
                    deserializeBuilder.addStatement("$T $N = new $T()",
                            getCodecClass(additionalParam), additionalParam.getParamName(),
                            getCodecClass(additionalParam));

                }
            } else {

                deserializeBuilder.addStatement("$T $N = new $T()", getCodecClass(parameter),
                        parameter.getParamName(), getCodecClass(parameter));
            }
        });
        // The mask drops the two top bits, including the sign-bit marker toLong sets, before the
        // codecs decode the rest.
        deserializeBuilder.addStatement("new $T($N).setOrderValue(val & 0x3FFFFFFFFFFFFFFFL)",
                CompositeParamCodec.class,
                String.join(", ", constructorArguments));
        // Each codec's decoded value becomes the matching constructor argument, e.g. new
        // Total(kind.getValue(), line.getValue(), period.getValue()).
        deserializeBuilder.addStatement("return new $T($N)", selfTypeName, constructorArguments
                .stream().map(s -> s + ".getValue()").collect(Collectors.joining(",\n")));
        classBuilder.addMethod(deserializeBuilder.build());
    }

    private void defineEquals(TypeSpec.Builder classBuilder) {
        TypeName selfTypeName = ClassName.bestGuess(definition.getClassName());
        // Compares every field, enum additional fields included, with ==, joined by &&.
        StringBuilder equalsExpr = new StringBuilder("return ");
        forEachParameter(definition, definition.getParameter(), (param, i) -> {
            if (i > 0) {
                equalsExpr.append(" && ");
            }
            equalsExpr.append("other.");
            equalsExpr.append(param.getParamName());
            equalsExpr.append(" == ");
            equalsExpr.append(param.getParamName());
            if (param instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition eparam = (EnumOutcomeParameterDefinition) param;
                if (eparam.getAdditionalParam() != null) {
                    equalsExpr.append(" && ");
                    equalsExpr.append("other.");
                    equalsExpr.append(eparam.getAdditionalParam().getParamName());
                    equalsExpr.append(" == ");
                    equalsExpr.append(eparam.getAdditionalParam().getParamName());
                }
            }
        });

        // Identity and type checks come before the cast, so a null or foreign argument returns
        // false instead of failing the cast.
        final MethodSpec.Builder equalsBuilder = MethodSpec.methodBuilder("equals")
                .addAnnotation(Override.class).addModifiers(PUBLIC)
                .addParameter(Object.class, "o").returns(boolean.class)
                .beginControlFlow("if (o == this)").addStatement("return true").endControlFlow()
                .beginControlFlow("if (!(o instanceof $T))", selfTypeName)
                .addStatement("return false").endControlFlow()
                .addStatement("$T other = ($T) o", selfTypeName, selfTypeName)
                .addStatement(equalsExpr.toString());
        classBuilder.addMethod(equalsBuilder.build());
    }

    /**
     * Lists field names in walk order up to upToParam exclusive, an enum's additional name right
     * after it; with upToParam null or the first parameter the whole chain is listed.
     */
    private List<String> getParameters(OutcomeParameterDefinition upToParam) {
        List<String> params = new ArrayList<>();
        forEachParameter(definition, upToParam, (param, i) -> {
            params.add(param.getParamName());
            if (param instanceof EnumOutcomeParameterDefinition) {
                EnumOutcomeParameterDefinition eparam = (EnumOutcomeParameterDefinition) param;
                if (eparam.getAdditionalParam() != null) {
                    params.add(eparam.getAdditionalParam().getParamName());
                }
            }
        });
        return params;
    }

    private void defineHashCode(TypeSpec.Builder classBuilder) {
        // The same name list the outer constructor takes, so hashCode covers each field equals
        // compares.
        List<String> params = getParameters(definition.getParameter());
        final MethodSpec.Builder hashCodeBuilder = MethodSpec.methodBuilder("hashCode")
                .addAnnotation(Override.class).addModifiers(PUBLIC).returns(int.class)
                .addStatement("return $T.hash($N)", Objects.class, String.join(", ", params));
        classBuilder.addMethod(hashCodeBuilder.build());

    }

    /**
     * Emits one local per field parsed from regex group i: enum fields through the nested enum's
     * valueOf, primitive ones through the boxed type's valueOf, such as Integer.valueOf for int,
     * unboxed into the primitive local. params collects the names in declaration order for the
     * constructor call.
     */
    private void processDeserializerParam(MethodSpec.Builder deserializeBuilder, List<String> params,
            OutcomeParameterDefinition param, Integer i) {
        params.add(param.getParamName());
        if (param instanceof EnumOutcomeParameterDefinition) {
            final TypeName typeName =
                    ClassName.bestGuess(param.getJavaTypeName());
            deserializeBuilder.addStatement("$T $N = $T.valueOf(matcher.group($L))", typeName,
                    param.getParamName(), typeName, i);
        } else {
            // Only names present in TYPE_DICT resolve here; any other yields null.
            final TypeName jparamType = TYPE_DICT.get(param.getJavaTypeName());

            deserializeBuilder.addStatement("$T $N = $T.valueOf(matcher.group($L))", jparamType,
                    param.getParamName(), jparamType.box(), i);
        }
    }

    private void defineStaticPatterns(TypeSpec.Builder classBuilder) {
        // The fully qualified generated name seeds both halves of ID.
        String id = definitionsPackage.getPackageName() + "." + definition.getClassName();

        FieldSpec.Builder fieldBuilder = FieldSpec.builder(long.class, "ID");
        fieldBuilder.addModifiers(PUBLIC, FINAL, STATIC);

        CRC32 checksum = new CRC32();
        // CRC32 runs over the UTF-8 bytes of the qualified name, and getValue gives it as an
        // unsigned 32-bit value in a long.
        checksum.update(id.getBytes(StandardCharsets.UTF_8));
        // the 13th hex char of the ID is fixed to 4
        long lower = (checksum.getValue() & 0xFFFF_0FFFL) | 0x4000;
        // Writes String.hashCode as eight hex digits, which for a negative int are its two's
        // complement bits, then the eight digits of lower, giving a 16-digit long literal such as
        // 0x89abcdef12344bcdL; a first digit of 8 or more makes the literal a negative long.
        fieldBuilder.initializer(String.format("0x%08x%08xL", id.hashCode(), lower));
        fieldBuilder.addJavadoc("hash << 32 | CRC32 of $L with 13th hex char set to 4", id);
        classBuilder.addField(fieldBuilder.build());

        StringBuilder patternBuilder = new StringBuilder();

        // Backslashes are doubled twice because the pattern is pasted raw into a string literal of
        // the generated source: here it is \\( at runtime, the generated literal turns that into
        // \(, a literal parenthesis for the regex engine. Enum slots capture a run without dots,
        // value slots capture the text inside parentheses.
        buildTemplateString(patternBuilder,
                p -> p instanceof EnumOutcomeParameterDefinition ? "([^.]+)" : "\\\\(([^)]+)\\\\)");

        fieldBuilder = FieldSpec.builder(Pattern.class, "REGEX");
        fieldBuilder.addModifiers(PRIVATE, FINAL, STATIC);
        // The pattern text is concatenated into the initializer rather than passed through $S,
        // which is why the escaping above already targets Java string-literal syntax.
        fieldBuilder.initializer("$T.compile(\"" + patternBuilder.toString() + "\")", Pattern.class);

        classBuilder.addField(fieldBuilder.build());

        // PATTERN gets its own quotes because its initializer is also inserted as raw code; its %s
        // slots line up with the arguments defineToString passes.
        patternBuilder = new StringBuilder("\"");
        buildTemplateString(patternBuilder, p -> p instanceof EnumOutcomeParameterDefinition ? "%s"
                : "(%s)");
        patternBuilder.append("\"");

        fieldBuilder = FieldSpec.builder(String.class, "PATTERN");
        fieldBuilder.addModifiers(PRIVATE, FINAL, STATIC);
        fieldBuilder.initializer(patternBuilder.toString());

        classBuilder.addField(fieldBuilder.build());
    }

    /**
     * Names the nested class after the parameter's index, the same name getReturnType gives the
     * previous step as index + 1.
     */
    private TypeSpec.Builder getParamBuilder(int index, OutcomeParameterDefinition param) {
        final TypeSpec.Builder builder =
                TypeSpec.classBuilder(String.format("Builder%d", index));
        for (final MethodSpec.Builder methodBuilder : getMethodBuilder(index, param)) {
            methodBuilder.addModifiers(PUBLIC);
            builder.addMethod(methodBuilder.build());
        }
        return builder;
    }

    /**
     * An enum parameter yields one method per value; any other parameter a single method named
     * after it.
     */
    private List<MethodSpec.Builder> getMethodBuilder(int index,
            OutcomeParameterDefinition param) {
        if (param instanceof EnumOutcomeParameterDefinition) {
            return multiMethodBuilder(index, (EnumOutcomeParameterDefinition) param);
        } else {
            final MethodSpec.Builder methodBuilder = singleMethodBuilder(index, param);
            return Collections.<MethodSpec.Builder>singletonList(methodBuilder);
        }
    }

    /**
     * Each enum value becomes a method of that name taking only the additional parameter, if any;
     * the method fixes the enum local to that constant and hands it, with the earlier fields, to
     * the next step. For values OVER and UNDER with additional line, the methods are OVER(line)
     * and UNDER(line).
     */
    List<MethodSpec.Builder> multiMethodBuilder(int index, EnumOutcomeParameterDefinition param) {

        List<MethodSpec.Builder> result = new ArrayList<>();
        final ClassName returnType = getReturnType(param, index);

        // Built once and shared by every value method, since all of them take the same argument.
        final ParameterSpec additionalParameterSpec;
        SimpleOutcomeParameter additionalParam = param.getAdditionalParam();
        if (additionalParam != null) {
            TypeName additionalParameterType = getParameterType(additionalParam);
            additionalParameterSpec = ParameterSpec
                    .builder(additionalParameterType, additionalParam.getParamName()).build();
        } else {
            additionalParameterSpec = null;
        }

        for (final String value : param.getValues()) {
            final MethodSpec.Builder current = MethodSpec.methodBuilder(value);
            if (additionalParameterSpec != null) {
                current.addParameter(additionalParameterSpec);
            }
            // The local carries the parameter's name, so the return statement's argument list,
            // built from names, picks it up like a field.
            current.addStatement("$N $N = $N.$N", param.getJavaTypeName(), param.getParamName(),
                    param.getJavaTypeName(), value);

            addReturnStmt(param, current, returnType);

            current.returns(returnType);
            result.add(current);
        }
        return result;
    }

    MethodSpec.Builder singleMethodBuilder(int index, OutcomeParameterDefinition param) {
        // The method and its argument share the parameter's name, so the argument feeds the next
        // step's constructor call by that name.
        final MethodSpec.Builder result = MethodSpec.methodBuilder(param.getParamName());

        final ParameterSpec parameterSpec =
                ParameterSpec.builder(getParameterType(param), param.getParamName())
                        .build();
        result.addParameter(parameterSpec);
        final ClassName nextObjectType = getReturnType(param, index);

        result.returns(nextObjectType);

        addReturnStmt(param, result, nextObjectType);
        return result;
    }

    private void addReturnStmt(OutcomeParameterDefinition param, MethodSpec.Builder result,
            ClassName nextObjectType) {
        // Stopping at param.getNext() makes the list run through param itself; for the last
        // parameter getNext() is null and the walk covers the whole chain, matching the outer
        // constructor.
        List<String> constructorParameters = getParameters(param.getNext());

        result.addStatement("return new $T($N)", nextObjectType,
                constructorParameters.stream().collect(Collectors.joining(", ")));
    }

    /**
     * Enum types become a ClassName from their simple name; primitives come from TYPE_DICT, which
     * returns null for any name it lacks.
     */
    private TypeName getParameterType(OutcomeParameterDefinition param) {
        if (param instanceof EnumOutcomeParameterDefinition) {
            return ClassName.bestGuess(param.getJavaTypeName());
        } else {
            return TYPE_DICT.get(param.getJavaTypeName());
        }
    }

    private ClassName getReturnType(OutcomeParameterDefinition param, int index) {
        // The last step returns the finished outer class; earlier steps return Builder(index + 1),
        // which holds every parameter through this one, so index 0 returns Builder1.
        if (param.getNext() == null) {
            return ClassName.bestGuess(definition.getClassName());
        } else {
            return ClassName.bestGuess(String.format("Builder%d", index + 1));
        }
    }
}
