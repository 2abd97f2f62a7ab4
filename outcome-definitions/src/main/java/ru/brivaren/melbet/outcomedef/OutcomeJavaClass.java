/*
 * Generates, with JavaPoet, the source of one outcome class from an OutcomeDefinition whose
 * parameters form a chain that starts at getParameter() and continues through getNext().
 * getJavaFile adds fields, a private constructor, getters and toString for the whole chain, a
 * nested enum per enum parameter, static factory methods for the first parameter and a nested
 * BuilderN class for each later one. Each builder keeps the values chosen so far, so a caller
 * picks values in chain order until the last method constructs the outcome. forEachParameter,
 * which always walks from the head, is the shared traversal behind every step.
 */
package ru.brivaren.melbet.outcomedef;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import static javax.lang.model.element.Modifier.FINAL;
import static javax.lang.model.element.Modifier.PRIVATE;
import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;

import org.apache.commons.lang3.StringUtils;

public class OutcomeJavaClass {

    private final OutcomeDefinition definition;
    private final DefinitionsPackage definitionsPackage;
    /**
     * Only these three primitive type names are mapped, so looking up any other non-enum type name
     * here gives null.
     */
    private static final Map<String, TypeName> TYPE_DICT = new HashMap<>();

    static {
        TYPE_DICT.put(double.class.getName(), TypeName.DOUBLE);
        TYPE_DICT.put(int.class.getName(), TypeName.INT);
        TYPE_DICT.put(boolean.class.getName(), TypeName.BOOLEAN);
    }

    public OutcomeJavaClass(DefinitionsPackage definitionsPackage, OutcomeDefinition definition) {
        this.definition = definition;
        this.definitionsPackage = definitionsPackage;
    }

    /**
     * Walks from the chain's head, not from upToParam, giving each parameter with its zero-based
     * position, and stops before upToParam or at the end. The do-while always visits the head, and
     * getNext is called on it, so the head must be non-null. Passing the head visits the whole
     * chain because the head never recurs. For example, with a→b→c, upToParam c visits a(0) and
     * b(1), while null or a visits all three.
     */
    private void forEachParameter(
            OutcomeParameterDefinition upToParam,
            BiConsumer<OutcomeParameterDefinition, Integer> paramConsumer) {

        int i = 0;
        OutcomeParameterDefinition param = definition.getParameter();

        do {
            paramConsumer.accept(param, i++);
        }
        while ((param = param.getNext()) != null && param != upToParam);
    }

    public JavaFile getJavaFile() {
        TypeSpec.Builder classBuilder = TypeSpec.classBuilder(definition.getClassName());
        classBuilder.addModifiers(PUBLIC, FINAL);

        classBuilder.addSuperinterface(Outcome.class);

        defineFieldsAndConstructor(definition.getParameter(), classBuilder);
        defineGetters(definition.getParameter(), classBuilder);
        addToString(classBuilder, definition);

        // Each enum parameter becomes a nested public enum whose constants are its listed values.
        // getParameterType later refers to it by the same type name.
        forEachParameter(definition.getParameter(), (param, i) -> {
            if (param instanceof EnumOutcomeParameterDefinition) {
                final EnumOutcomeParameterDefinition enumParam = (EnumOutcomeParameterDefinition) param;

                final List<String> values = enumParam.getValues();
                final TypeSpec.Builder enumBuilder = TypeSpec.enumBuilder(enumParam.getJavaTypeName())
                        .addModifiers(PUBLIC);

                values.forEach(v -> enumBuilder.addEnumConstant(v));

                classBuilder.addType(enumBuilder.build());
            }
        });

        forEachParameter(definition.getParameter(), (param, i) -> {

            // The first parameter's methods are static on the outcome class, because nothing has
            // been chosen before it. Every later parameter gets its own nested builder class
            // instead.
            if (i == 0) {
                for (final MethodSpec.Builder methodBuilder : getMethodBuilder(i, param)) {
                    methodBuilder.addModifiers(PUBLIC, STATIC);
                    classBuilder.addMethod(methodBuilder.build());
                }
            } else {
                final TypeSpec.Builder paramBuilderClass = getParamBuilder(i, param);

                // Passing the builder's own parameter as the stop point gives it fields for only
                // the earlier parameters. For a→b→c, Builder2 (for c) holds a and b.
                defineFieldsAndConstructor(param, paramBuilderClass);

                paramBuilderClass.addModifiers(PUBLIC, STATIC);
                classBuilder.addType(paramBuilderClass.build());
            }
        });

        TypeSpec typeSpec = classBuilder.build();
        // The file is placed in the definitions package with four-space indentation, and java.lang
        // imports are left implicit.
        return JavaFile.builder(definitionsPackage.getPackageName(), typeSpec)
                .indent("    ")
                .skipJavaLangImports(true)
                .build();
    }

    /**
     * Adds a private final field and a matching constructor argument for each parameter before
     * currentParameter, or for the whole chain when given the head. An enum's additional parameter
     * follows directly after it. addReturnStmt passes values in this same order, so the two must
     * stay aligned.
     */
    private void defineFieldsAndConstructor(OutcomeParameterDefinition currentParameter, TypeSpec.Builder classBuilder) {
        final MethodSpec.Builder constructorBuilder = MethodSpec.constructorBuilder();

        forEachParameter(currentParameter, (param, i) -> {
            addFieldAndParam(classBuilder, constructorBuilder, param);

            if (param instanceof EnumOutcomeParameterDefinition) {
                final EnumOutcomeParameterDefinition enumParam = (EnumOutcomeParameterDefinition) param;
                final SimpleOutcomeParameter additionalParam = enumParam.getAdditionalParam();

                if (additionalParam != null)
                    addFieldAndParam(classBuilder, constructorBuilder, additionalParam);
            }
        });
        // The constructor is private. Instances come from the static methods or the builders,
        // which can reach it because they are in the same top-level class.
        constructorBuilder.addModifiers(PRIVATE);
        classBuilder.addMethod(constructorBuilder.build());
    }

    /**
     * Adds one getter per chain parameter, plus one for an enum's additional parameter, matching
     * the fields from defineFieldsAndConstructor.
     */
    private void defineGetters(OutcomeParameterDefinition currentParameter, TypeSpec.Builder classBuilder) {
        forEachParameter(currentParameter, (param, i) -> {
            addGetter(classBuilder, param);
            if (param instanceof EnumOutcomeParameterDefinition) {
                final EnumOutcomeParameterDefinition enumParam = (EnumOutcomeParameterDefinition) param;
                final SimpleOutcomeParameter additionalParam = enumParam.getAdditionalParam();

                if (additionalParam != null)
                    addGetter(classBuilder, additionalParam);
            }
        });
    }

    private void addGetter(TypeSpec.Builder classBuilder, OutcomeParameterDefinition parameterDefinition) {
        // The getter name is "get" plus the capitalized parameter name, so "line" becomes getLine,
        // and it returns the field of that name.
        final MethodSpec getter = MethodSpec
                .methodBuilder("get" + StringUtils.capitalize(parameterDefinition.getParamName()))
                .addModifiers(PUBLIC)
                .returns(getParameterType(parameterDefinition))
                .addStatement("return this.$N", parameterDefinition.getParamName())
                .build();
        classBuilder.addMethod(getter);
    }

    private void addFieldAndParam(
            TypeSpec.Builder classBuilder,
            MethodSpec.Builder constructorBuilder,
            OutcomeParameterDefinition param) {

        final TypeName parameterType = getParameterType(param);
        final FieldSpec.Builder fieldBuilder = FieldSpec.builder(parameterType, param.getParamName());
        fieldBuilder.addModifiers(PRIVATE, FINAL);

        final FieldSpec fieldSpec = fieldBuilder.build();
        classBuilder.addField(fieldSpec);

        final ParameterSpec.Builder constructorParamBuilder = ParameterSpec.builder(parameterType, param.getParamName());
        final ParameterSpec parameterSpec = constructorParamBuilder.build();
        constructorBuilder.addParameter(parameterSpec);
        // $N with a FieldSpec or ParameterSpec emits its name, so this writes this.x = x.
        constructorBuilder.addStatement("this.$N = $N", fieldSpec, parameterSpec);
    }

    /**
     * Builds a single concatenation expression. With an enum parameter side that has additional
     * parameter line, followed by a simple parameter count, it emits "Cls" + "." + this.side + "("
     * + this.line + ")" + "." + "count" + "(" + this.count + ")". That prints, for example,
     * Cls.OVER(2.5).count(3).
     */
    private void addToString(TypeSpec.Builder classBuilder, OutcomeDefinition definition) {

        final String className = definition.getClassName();
        final MethodSpec.Builder toStringBuilder = MethodSpec
                .methodBuilder("toString")
                .addAnnotation(Override.class)
                .addModifiers(PUBLIC)
                .returns(String.class);

        final StringBuilder statementBuilder = new StringBuilder("return ")
                .append("\"").append(className).append("\"");

        forEachParameter(definition.getParameter(), (currentParam, i) -> {

            statementBuilder.append(" + \".\"");
            final OutcomeParameterDefinition valueParameter;

            if (currentParam instanceof EnumOutcomeParameterDefinition) {
                final EnumOutcomeParameterDefinition enumParam = (EnumOutcomeParameterDefinition) currentParam;

                // For an enum parameter, the field's value, which is the constant, is printed
                // rather than the parameter name. Only its additional parameter, if any, is
                // printed in parentheses.
                statementBuilder.append(" + ").append("this.").append(enumParam.getParamName());

                if (enumParam.getAdditionalParam() != null) {
                    valueParameter = enumParam.getAdditionalParam();
                } else {
                    valueParameter = null;
                }
            } else {
                // For a simple parameter, the name is emitted as a literal, and its value is shown
                // in parentheses below.
                statementBuilder.append(" + \"").append(currentParam.getParamName()).append("\"");
                valueParameter = currentParam;
            }

            // Parentheses are appended only when there is a value to show. An enum without an
            // additional parameter contributes just its constant.
            Optional
                    .ofNullable(valueParameter)
                    .map(OutcomeParameterDefinition::getParamName)
                    .ifPresent(paramName -> statementBuilder
                            .append(" + \"(\"")
                            .append(" + this.")
                            .append(paramName)
                            .append(" + \")\""));
        });

        final MethodSpec toStringSpec = toStringBuilder.addStatement(statementBuilder.toString()).build();

        classBuilder.addMethod(toStringSpec);
    }


    private TypeSpec.Builder getParamBuilder(int index, OutcomeParameterDefinition param) {

        // The name Builder followed by the index must match what getReturnType produces for index
        // + 1. Otherwise the previous step's return type would not name this class.
        TypeSpec.Builder builder = TypeSpec.classBuilder(String.format("Builder%d", index));

        for (final MethodSpec.Builder methodBuilder : getMethodBuilder(index, param)) {
            methodBuilder.addModifiers(PUBLIC);
            builder.addMethod(methodBuilder.build());
        }
        return builder;
    }


    private List<MethodSpec.Builder> getMethodBuilder(int index, OutcomeParameterDefinition param) {

        if (param instanceof EnumOutcomeParameterDefinition) {
            return multiMethodBuilder(index, (EnumOutcomeParameterDefinition) param);
        } else {
            final MethodSpec.Builder methodBuilder = singleMethodBuilder(index, param);
            return Collections.singletonList(methodBuilder);
        }
    }

    /**
     * Creates one method per enum constant, named after the constant. Each method optionally takes
     * the additional parameter and returns the next builder or the outcome.
     */
    List<MethodSpec.Builder> multiMethodBuilder(int index, EnumOutcomeParameterDefinition param) {
        final List<MethodSpec.Builder> result = new ArrayList<>();
        final ClassName returnType = getReturnType(param, index);

        ParameterSpec additionalParameterSpec = null;
        final SimpleOutcomeParameter additionalParam = param.getAdditionalParam();

        if (additionalParam != null) {
            final TypeName additionalParameterType = getParameterType(additionalParam);
            additionalParameterSpec = ParameterSpec
                    .builder(additionalParameterType, additionalParam.getParamName())
                    .build();
        }

        for (final String value : param.getValues()) {
            final MethodSpec.Builder current = MethodSpec.methodBuilder(value);

            if (additionalParameterSpec != null)
                current.addParameter(additionalParameterSpec);

            // A local variable with the parameter's own name holds the chosen constant, so
            // addReturnStmt can pass it by name just like a method argument.
            current.addStatement(
                    "$N $N = $N.$N",
                    param.getJavaTypeName(),
                    param.getParamName(),
                    param.getJavaTypeName(), value);

            addReturnStmt(param, current, returnType);

            current.returns(returnType);
            result.add(current);
        }

        return result;
    }

    /**
     * Creates one method named after the parameter, taking an argument of the same name. This name
     * does not clash with a builder field, because a builder only stores earlier parameters.
     */
    MethodSpec.Builder singleMethodBuilder(int index, OutcomeParameterDefinition param) {
        MethodSpec.Builder result = MethodSpec.methodBuilder(param.getParamName());
        ParameterSpec parameterSpec = ParameterSpec
                .builder(getParameterType(param), param.getParamName())
                .build();
        result.addParameter(parameterSpec);
        ClassName nextObjectType = getReturnType(param, index);
        result.returns(nextObjectType);

        addReturnStmt(param, result, nextObjectType);
        return result;
    }

    private void addReturnStmt(OutcomeParameterDefinition param, MethodSpec.Builder result, ClassName nextObjectType) {

        // Collects names from the head through param inclusive, by stopping before
        // param.getNext(), and puts each enum's additional name after it. This matches the
        // constructor order of the next type. Earlier names resolve to builder fields, and the
        // current name to the argument or local variable. For a→b in Builder1, the method for b
        // emits return new Cls(a, b).
        final List<String> constructorParameters = new ArrayList<>();

        forEachParameter(
                param.getNext(),
                (currentParam, i) -> {
                    constructorParameters.add(currentParam.getParamName());

                    if (currentParam instanceof EnumOutcomeParameterDefinition) {
                        final EnumOutcomeParameterDefinition enumParam = (EnumOutcomeParameterDefinition) currentParam;
                        if (enumParam.getAdditionalParam() != null)
                            constructorParameters.add(enumParam.getAdditionalParam().getParamName());
                    }
                }
        );

        result.addStatement(
                "return new $T($N)",
                nextObjectType,
                constructorParameters.stream().collect(Collectors.joining(", ")));
    }

    private TypeName getParameterType(OutcomeParameterDefinition param) {

        // Enum types resolve to the nested enum by its name. Simple types go through TYPE_DICT.
        if (param instanceof EnumOutcomeParameterDefinition) {
            return ClassName.bestGuess(param.getJavaTypeName());
        } else {
            return TYPE_DICT.get(param.getJavaTypeName());
        }
    }

    private ClassName getReturnType(OutcomeParameterDefinition param, int index) {

        // The last parameter's methods build the outcome class itself. Any other parameter's
        // methods lead to the next builder, so index 0 returns Builder1 when a second parameter
        // exists.
        if (param.getNext() == null) {
            return ClassName.bestGuess(definition.getClassName());
        } else {
            return ClassName.bestGuess(String.format("Builder%d", index + 1));
        }
    }

}
