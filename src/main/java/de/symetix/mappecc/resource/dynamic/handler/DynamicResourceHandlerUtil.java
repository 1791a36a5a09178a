/*
 * Static helpers turn an annotated interface method call into a resource key, then post-process
 * the text found for that key. getMethodDefinition sorts the method's annotations into a
 * MethodDefinition that also holds the call's arguments. collectResourceKeyParameters stores the
 * @ResourceKeyParam values on it. getKeyWithPlaceholderValues and processCurrentMatch read that
 * map to replace {name} placeholders, so that call comes first. Other helpers derive a default key
 * from the method name and apply a bundle's key prefix. processResultAsTemplate and formatResult
 * render a found value through FreeMarker and String.format, using arguments chosen by parameter
 * annotations.
 */
package de.symetix.mappecc.resource.dynamic.handler;

import de.symetix.mappecc.resource.dynamic.ArrayResult;
import de.symetix.mappecc.resource.dynamic.BooleanResult;
import de.symetix.mappecc.resource.dynamic.CollectionResult;
import de.symetix.mappecc.resource.dynamic.EnumResult;
import de.symetix.mappecc.resource.dynamic.IndexUsedTwice;
import de.symetix.mappecc.resource.dynamic.IntegerResult;
import de.symetix.mappecc.resource.dynamic.MapResult;
import de.symetix.mappecc.resource.dynamic.MoreThanOneAnnotation;
import de.symetix.mappecc.resource.dynamic.ResourceBundle;
import de.symetix.mappecc.resource.dynamic.ResourceDefinition;
import de.symetix.mappecc.resource.dynamic.ResourceFormatterArg;
import de.symetix.mappecc.resource.dynamic.ResourceFormatterArgs;
import de.symetix.mappecc.resource.dynamic.ResourceFormatterLocale;
import de.symetix.mappecc.resource.dynamic.ResourceKeyParam;
import de.symetix.mappecc.resource.dynamic.ResourceLastUpdateParam;
import de.symetix.mappecc.resource.dynamic.ResourceTemplateArg;
import de.symetix.mappecc.resource.dynamic.ResourceTemplateContext;
import de.symetix.mappecc.resource.dynamic.StringResult;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.Version;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Only static methods and constant lookup sets live here, so no state is kept between calls.
 * Everything a call needs travels in the MethodDefinition argument.
 */
public class DynamicResourceHandlerUtil {

    /**
     * Matches "{" followed by one or more characters other than "}" and then "}", with group 1
     * holding the parameter name. An empty "{}" never matches and stays literal in the key.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([^\\}]+)\\}");

    /**
     * Result annotations that describe a container type. getMethodDefinition keeps at most one of
     * these per method.
     */
    private static final HashSet<Class<? extends Annotation>> COLLECTION_RESULT_ANNOTATIONS;
    /**
     * Scalar result annotations. This set is checked apart from the collection set, so a method
     * may carry one of each.
     */
    private static final HashSet<Class<? extends Annotation>> NON_COLLECTION_RESULT_ANNOTATIONS;

    static {
        COLLECTION_RESULT_ANNOTATIONS = new HashSet<Class<? extends Annotation>>();
        NON_COLLECTION_RESULT_ANNOTATIONS = new HashSet<Class<? extends Annotation>>();

        COLLECTION_RESULT_ANNOTATIONS.add(ArrayResult.class);
        COLLECTION_RESULT_ANNOTATIONS.add(CollectionResult.class);
        COLLECTION_RESULT_ANNOTATIONS.add(MapResult.class);

        NON_COLLECTION_RESULT_ANNOTATIONS.add(StringResult.class);
        NON_COLLECTION_RESULT_ANNOTATIONS.add(IntegerResult.class);
        NON_COLLECTION_RESULT_ANNOTATIONS.add(BooleanResult.class);
        NON_COLLECTION_RESULT_ANNOTATIONS.add(EnumResult.class);
    }

    /**
     * Not instantiable; all members are static.
     */
    private DynamicResourceHandlerUtil() {}

    /**
     * True when the method names no bundle of its own, meaning the value is null or empty.
     */
    public static boolean isBundleNotGivenByMethodAnnotation(String bundleName) {
        return bundleName == null || bundleName == "" || bundleName.equals("");
    }

    /**
     * Walks the method's annotations once and files each into one of three slots: the
     * ResourceDefinition, a scalar result annotation and a collection result annotation. A second
     * annotation for an occupied slot throws MoreThanOneAnnotation. Annotations outside these
     * groups are ignored.
     */
    public static MethodDefinition getMethodDefinition(final Method method, final Object[] args) {
        Annotation resultAnnotation = null;
        Annotation collectionResultAnnotation = null;
        ResourceDefinition definition = null;
        Annotation[] annotations = method.getAnnotations();

        if (annotations != null) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof ResourceDefinition) {
                    if (definition != null) {
                        throw new MoreThanOneAnnotation(annotation, method);
                    }
                    else {
                        definition = (ResourceDefinition) annotation;
                    }
                }
                else if (NON_COLLECTION_RESULT_ANNOTATIONS.contains(annotation.annotationType())) {
                    // A second hit here means two different scalar types on one method, for
                    // example StringResult together with IntegerResult.
                    if (resultAnnotation != null) {
                        throw new MoreThanOneAnnotation(annotation, method);
                    }
                    else {
                        resultAnnotation = annotation;
                    }
                }
                else if (COLLECTION_RESULT_ANNOTATIONS.contains(annotation.annotationType())) {
                    if (collectionResultAnnotation != null) {
                        throw new MoreThanOneAnnotation(annotation, method);
                    }
                    else {
                        collectionResultAnnotation = annotation;
                    }
                }
            }
        }

        // A slot still null means the method has no annotation of that group; the arguments are
        // passed along for the later formatting and key steps.
        return new MethodDefinition(method, definition, resultAnnotation, collectionResultAnnotation, args);
    }

    /**
     * String front end for the Reader overload. An empty string is returned as is and never goes
     * through FreeMarker.
     */
    public static String processResultAsTemplate(MethodDefinition methodDefinition, String unformattedValue) {
        if (unformattedValue.length() != 0) {
            StringReader reader = new StringReader(unformattedValue);
            Reader result = processResultAsTemplate(methodDefinition, reader);
            try {
                // Reads the rendered Reader fully back into a String; IOUtils.toString declares
                // IOException, which is wrapped unchecked here.
                unformattedValue = IOUtils.toString(result);
            }
            catch (IOException e) {
                throw new RuntimeException("Postprocessing of Freemarker-processing of '"
                                + methodDefinition.getMethod().toGenericString() + "' failed!", e);
            }
        }

        return unformattedValue;
    }

    /**
     * Renders the reader's content as a FreeMarker template when at least one parameter carries
     * ResourceTemplateArg or ResourceTemplateContext. Otherwise the same reader comes back unread.
     * A null reader is returned as null.
     */
    public static Reader processResultAsTemplate(MethodDefinition methodDefinition, Reader reader) {
        if (reader == null) {
            reader = null;
        }
        else {
            Annotation[][] parameterAnnotations = methodDefinition.getMethod().getParameterAnnotations();
            if (parameterAnnotations != null && parameterAnnotations.length != 0) {
                int templateContextIndex = -1;
                HashMap<Integer, Annotation> templateAnnotations = null;
                // Records template annotations by parameter index, so a parameter holding both
                // kinds keeps the one later in its annotation array. If several parameters carry
                // ResourceTemplateContext, the highest index becomes the context.
                for (int i = 0; i < parameterAnnotations.length; i++) {
                    Annotation[] parameterAnnotation = parameterAnnotations[i];
                    if (parameterAnnotation != null) {
                        for (Annotation annotation : parameterAnnotation) {
                            if (annotation instanceof ResourceTemplateArg) {
                                if (templateAnnotations == null)
                                    templateAnnotations = new HashMap<Integer, Annotation>();
                                templateAnnotations.put(i, annotation);
                            }
                            else if (annotation instanceof ResourceTemplateContext) {
                                if (templateAnnotations == null)
                                    templateAnnotations = new HashMap<Integer, Annotation>();
                                templateAnnotations.put(i, annotation);
                                templateContextIndex = i;
                            }
                        }
                    }
                }

                // No template annotation was found, so the input reader is returned unchanged and
                // unconsumed.
                if (templateAnnotations != null) {
                    Object[] arguments = methodDefinition.getArgs();
                    Map<String, Object> templateContext;
                    // The data model starts empty unless a context parameter exists and its
                    // argument is non-null.
                    if (templateContextIndex == -1) {
                        templateContext = new HashMap<String, Object>();
                    }
                    else {
                        Object contextArg = arguments[templateContextIndex];
                        if (contextArg == null) {
                            templateContext = new HashMap<String, Object>();
                        }
                        else {
                            // Only the Map type is checked; the keys are assumed to be Strings by
                            // the unchecked cast that follows.
                            if (!(contextArg instanceof Map)) {
                                throw new RuntimeException(new StringBuilder()
                                        .append("'")
                                        .append(methodDefinition.getMethod().toGenericString())
                                        .append("' has at index ")
                                        .append(templateContextIndex)
                                        .append(" a parameter ")
                                        .append(" annotated by 'ResourceTemplateContext' but the")
                                        .append(" actual value is not of type 'java.util.Map<String, Object>'")
                                        .toString());
                            }
                            // The caller's own map object becomes the data model, so the named
                            // arguments added below are put into that same map.
                            templateContext = (Map<String, Object>) contextArg;
                        }
                    }

                    // Adds each ResourceTemplateArg value under its annotation name, replacing any
                    // entry of the same name from the context map. For example, an argument named
                    // "count" holding 3 makes ${count} render as 3. A null argument is stored as a
                    // null value.
                    for (Map.Entry<Integer, Annotation> entry : templateAnnotations.entrySet()) {
                        Integer parameterIndex = entry.getKey();
                        Annotation templateAnnotation = entry.getValue();
                        if (!(templateAnnotation instanceof ResourceTemplateContext)) {
                            ResourceTemplateArg templateArgAnnotation = (ResourceTemplateArg) templateAnnotation;
                            String paramName = templateArgAnnotation.name();
                            Object paramValue = arguments[parameterIndex.intValue()];
                            templateContext.put(paramName, paramValue);
                        }
                    }
                    try {
                        // The template is parsed from the reader here, with a new Configuration
                        // built on every call; the FreeMarker version passed in is fixed.
                        Template freemarkerTemplate = new Template("name", reader, new Configuration(new Version(2, 3, 22)));
                        StringWriter out = new StringWriter();
                        // The whole output is buffered in memory and then wrapped in a new
                        // StringReader, so the returned reader no longer depends on the input one.
                        freemarkerTemplate.process(templateContext, out);
                        reader = new StringReader(out.toString());
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Freemarker processing of '"
                                + methodDefinition.getMethod().toGenericString() + "' failed!", e);
                    }
                }
            }
        }
        return reader;
    }

    /**
     * Applies String.format to a found value, with arguments chosen by formatter annotations on
     * the method's parameters. An empty result is returned unchanged.
     */
    public static String formatResult(MethodDefinition methodDefinition, String result) {
        if (result.length() != 0) {
            Annotation[][] parameterAnnotations = methodDefinition.getMethod().getParameterAnnotations();
            if (parameterAnnotations != null && parameterAnnotations.length != 0) {
                int indexOfLocale = -1;
                int indexOfArgs = -1;
                int highestIndex = 0;
                int numberOfArgs = 0;

                int i;
                // Finds at most one ResourceFormatterArgs and one ResourceFormatterLocale
                // parameter, throwing on a second of either. It also counts ResourceFormatterArg
                // parameters and tracks the highest explicit index.
                for (i = 0; i < parameterAnnotations.length; i++) {
                    Annotation[] parameterAnnotation = parameterAnnotations[i];
                    if (parameterAnnotation != null) {
                        for (Annotation annotation : parameterAnnotation) {
                            if (annotation instanceof ResourceFormatterArgs) {
                                if (indexOfArgs != -1) {
                                    throw new MoreThanOneAnnotation(annotation, methodDefinition.getMethod(), null);
                                }
                                indexOfArgs = i;
                            }
                            else if (annotation instanceof ResourceFormatterArg) {
                                ++numberOfArgs;
                                int index = ((ResourceFormatterArg) annotation).index();
                                if (index != -1 && index > highestIndex) {
                                    highestIndex = index;
                                }
                            }
                            else if (annotation instanceof ResourceFormatterLocale) {
                                if (indexOfLocale != -1) {
                                    throw new MoreThanOneAnnotation(annotation, methodDefinition.getMethod(), null);
                                }
                                indexOfLocale = i;
                            }
                        }
                    }
                }

                // With neither ResourceFormatterArgs nor any ResourceFormatterArg, String.format
                // is not applied, so % sequences stay exactly as written.
                if (indexOfArgs != -1 || numberOfArgs != 0) {
                    Object[] args = methodDefinition.getArgs();
                    Object[] formatterArgs;
                    // A ResourceFormatterArgs parameter takes precedence over individual
                    // ResourceFormatterArg annotations. A value that is not an Object[], including
                    // null, is wrapped into a one-element array. An array is passed straight
                    // through as the format arguments.
                    if (indexOfArgs != -1) {
                        if (!(args[indexOfArgs] instanceof Object[])) {
                            formatterArgs = new Object[]{args[indexOfArgs]};
                        }
                        else {
                            formatterArgs = (Object[]) args[indexOfArgs];
                        }
                    }
                    else {
                        int numberOfFormatterArgs;
                        // Array length is the larger of the highest explicit index and the count
                        // of annotated arguments. For example, a single
                        // @ResourceFormatterArg(index = 3) gives length 3, and slots 1 and 2 stay
                        // null.
                        if (highestIndex > numberOfArgs) {
                            numberOfFormatterArgs = highestIndex;
                        }
                        else {
                            numberOfFormatterArgs = numberOfArgs;
                        }
                        formatterArgs = new Object[numberOfFormatterArgs];
                        boolean[] alreadySet = new boolean[numberOfFormatterArgs];
                        // First pass places each explicitly indexed argument at its 1-based index
                        // minus one. Two arguments naming the same index throw IndexUsedTwice.
                        for (i = 0; i < parameterAnnotations.length; i++) {
                            Annotation[] parameterAnnotation = parameterAnnotations[i];
                            if (parameterAnnotation != null) {
                                for (Annotation annotation : parameterAnnotation) {
                                    if (annotation instanceof ResourceFormatterArg) {
                                        int index = ((ResourceFormatterArg) annotation).index();
                                        if (index != -1) {
                                            if (alreadySet[index - 1]) {
                                                throw new IndexUsedTwice(methodDefinition.getMethod());
                                            }
                                            formatterArgs[index - 1] = args[i];
                                            alreadySet[index - 1] = true;
                                        }
                                    }
                                }
                            }
                        }

                        // Second pass fills unindexed arguments, in parameter order, into the
                        // lowest slots the first pass left free; currentIndex only moves forward.
                        // Take p0 with index 2 and unindexed p1 and p2: length is 3 and p0 goes to
                        // slot 1. Then p1 takes slot 0 and p2 takes slot 2, so %1$s, %2$s and %3$s
                        // print p1, p0 and p2.
                        int currentIndex = 0;
                        for (i = 0; i < parameterAnnotations.length; i++) {
                            Annotation[] parameterAnnotation = parameterAnnotations[i];
                            if (parameterAnnotation != null) {
                                for (Annotation annotation : parameterAnnotation) {
                                    if (annotation instanceof ResourceFormatterArg) {
                                        ResourceFormatterArg argDef = (ResourceFormatterArg) annotation;
                                        int index = argDef.index();
                                        if (index == -1) {
                                            if (currentIndex >= formatterArgs.length) {
                                                throw new ArrayIndexOutOfBoundsException(
                                                                "Bug: Error on calculating length of formatter-args-array (1)!");
                                            }
                                            else {
                                                for (; currentIndex < formatterArgs.length
                                                                && alreadySet[currentIndex]; ++currentIndex) {}
                                                if (currentIndex >= formatterArgs.length) {
                                                    throw new ArrayIndexOutOfBoundsException(
                                                                    "Bug: Error on calculating length of formatter-args-array (2)!");
                                                }
                                                // A null argument becomes "" only when its
                                                // annotation requests it; explicitly indexed
                                                // arguments keep null.
                                                formatterArgs[currentIndex] = args[i] == null
                                                                && argDef.replaceNullByEmptyString() ? "" : args[i];
                                                alreadySet[currentIndex] = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Without a locale parameter, String.format uses the JVM's default formatting
                    // locale.
                    if (indexOfLocale == -1) {
                        result = String.format(result, formatterArgs);
                    }
                    else {
                        // A null locale argument also fails this check and throws.
                        if (!(args[indexOfLocale] instanceof Locale)) {
                            throw new RuntimeException("'" + methodDefinition.getMethod().toGenericString()
                                            + "' has a parameter  annotated by 'ResourceFormatterLocale' "
                                            + "but the actual value is not of type 'java.util.Locale'");
                        }
                        Locale locale = (Locale) args[indexOfLocale];
                        result = String.format(locale, result, formatterArgs);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Installs a new name-to-parameter map on the MethodDefinition before scanning, so an earlier
     * map is always replaced, even by an empty one. Each entry keeps the annotation, the raw
     * argument and the zero-based parameter index. The same pass reads an optional last-update
     * date and its not-changed flag.
     */
    public static void collectResourceKeyParameters(MethodDefinition methodDefinition) {
        HashMap<String, ResourceKeyParameter> result = new HashMap<String, ResourceKeyParameter>();
        methodDefinition.setParams(result);
        Annotation[][] parameterAnnotations = methodDefinition.getMethod().getParameterAnnotations();
        if (parameterAnnotations != null && parameterAnnotations.length != 0) {
            for (int i = 0; i < parameterAnnotations.length; i++) {
                Annotation[] parameterAnnotation = parameterAnnotations[i];
                if (parameterAnnotation != null) {
                    for (Annotation annotation : parameterAnnotation) {
                        if (annotation instanceof ResourceKeyParam) {
                            ResourceKeyParam resourceKeyParam = (ResourceKeyParam) annotation;
                            String name = resourceKeyParam.name();
                            Object value = methodDefinition.getArgs()[i];
                            // Names must be unique across ResourceKeyParam parameters; the message
                            // counts parameters from 1.
                            if (result.containsKey(name)) {
                                throw new RuntimeException(
                                                "Parameter's " + (i + 1) + " annotation 'ResourceKeyParam' "
                                                                + "must use a name-property not used by any preceeding 'ResourceKeyParam'-annotation "
                                                                + "(found on processing '" + methodDefinition.getMethod().toGenericString()
                                                                + "')");
                            }

                            result.put(name, new ResourceKeyParameter(resourceKeyParam, value, i));
                        }
                        else if (annotation instanceof ResourceLastUpdateParam) {
                            Object value = methodDefinition.getArgs()[i];
                            // A null date leaves the last-update settings untouched. If several
                            // parameters carry a non-null date, the later parameter's date and
                            // flag win.
                            if (value != null) {
                                if (!(value instanceof Date)) {
                                    throw new RuntimeException(
                                                    "Parameter " + (i + 1) + " annotated by 'ResourceLastUpdateParam' "
                                                                    + " has to be of type 'java.util.Date' but is '"
                                                                    + value.getClass().getName()
                                                                    + "' on processing '"
                                                                    + methodDefinition.getMethod().toGenericString()
                                                                    + "'");
                                }
                                ResourceLastUpdateParam resourceLastUpdateParam = (ResourceLastUpdateParam) annotation;
                                methodDefinition.setLastUpdate((Date) value);
                                methodDefinition.setThrowValueNotChangedException(
                                                resourceLastUpdateParam.throwExceptionIfNotUpdate());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bundle's key prefix in front of the key when the bundle is present and its prefix
     * is non-empty. This happens only if the method has no bundle name of its own, or if the
     * bundle allows the prefix for alternative bundles. For example, prefix "app." and key "title"
     * give "app.title".
     */
    public static String getKeyWithPrefix(MethodDefinition methodDefinition,
                    ResourceBundle resourceBundle, String key) {
        if (resourceBundle != null) {
            if (resourceBundle.keyPrefix() != "" && !resourceBundle.keyPrefix().equals("")) {
                String bundleName = methodDefinition.bundleName();
                if (bundleName == null || bundleName.equals("")
                                || resourceBundle.useKeyPrefixForAlternativeBundles()) {
                    key = resourceBundle.keyPrefix() + key;
                }
            }
        }
        return key;
    }

    /**
     * True only for a present bundle whose name is non-empty.
     */
    public static boolean isNonDefaultBundleName(ResourceBundle resourceBundle) {
        return resourceBundle != null && resourceBundle.name() != "" && !resourceBundle.name().equals("");
    }

    /**
     * When no key was annotated, the key is built from the method name: it is split before each
     * run of capitals followed by lowercase letters, each part is lowercased, and the parts are
     * joined with dots. For example, "getUserName" splits into "get", "User" and "Name" and
     * becomes "get.user.name".
     */
    public static String getAnnotatedKeyByConventionOverConfigurationPattern(String annotatedKey,
                    String methodName) {
        if (isKeyNotGivenByAnnotation(annotatedKey)) {
            StringBuilder keyBuilder = new StringBuilder();
            // The lookahead is zero-width, so the split keeps the capital letters at the start of
            // each part instead of consuming them.
            String[] parts = methodName.split("(?=\\p{javaUpperCase}+\\p{javaLowerCase}+)");
            for (String part : parts) {
                if (keyBuilder.length() != 0) {
                    keyBuilder.append('.');
                }
                keyBuilder.append(part.toLowerCase());
            }

            annotatedKey = keyBuilder.toString();
        }
        return annotatedKey;
    }

    /**
     * Null or empty means the key must come from the method name.
     */
    public static boolean isKeyNotGivenByAnnotation(String annotatedKey) {
        return annotatedKey == null || annotatedKey == "" || annotatedKey.length() == 0
                        || annotatedKey.equals("");
    }

    /**
     * Replaces each {name} placeholder in the key with its parameter's string, delegating each
     * match to processCurrentMatch. That call returns the position to continue from, and the text
     * after the last match is appended unchanged. For example, "user.{id}.name" with id "7"
     * becomes "user.7.name".
     */
    public static String getKeyWithPlaceholderValues(MethodDefinition methodDefinition, String annotatedKey) {
        int currentIndex = 0;
        StringBuilder result = new StringBuilder();
        // used to do a second lookup without the key-part associated to the parameter annotated by
        // useNullIfResourceNotFound
        boolean[] foundUseNullIfResourceNotFound = new boolean[]{false};

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(annotatedKey);
        // find(int) resets the matcher and searches from the given position, so matching resumes
        // after whatever the previous step consumed, including a skipped dot.
        while (matcher.find(currentIndex)) {
            currentIndex = processCurrentMatch(methodDefinition, result, matcher, annotatedKey, currentIndex,
                            foundUseNullIfResourceNotFound);
        }
        result.append(annotatedKey.substring(currentIndex));
        return result.toString();
    }

    /**
     * Handles one placeholder match. It appends the text before the match plus the substitute to
     * result and returns the key position to continue from. It reads the parameters map that
     * collectResourceKeyParameters stores, and it may switch the MethodDefinition into its
     * second-attempt mode.
     */
    static int processCurrentMatch(MethodDefinition methodDefinition, StringBuilder result,
                    Matcher matcher, String annotatedKey,
                    int currentIndex, boolean[] foundUseNullIfResourceNotFound) {
        String name = matcher.group(1);
        ResourceKeyParameter parameter = methodDefinition.getParams().get(name);
        String value = "";
        if (parameter != null) {
            // The parameter's string is recorded before any null handling;
            // getEffectiveParametersAsStringBuilder reports it later.
            value = getStringByParameterValue(methodDefinition, parameter);
            parameter.setValueStr(value);

            // In second-attempt mode the nullable parameter's own value is discarded, so it takes
            // the null path below.
            boolean previouslyGeneratedKeyDidNotFindResource = parameter.getAnnotation().useNullIfResourceNotFound()
                            && methodDefinition.isSecondAttemptForNullableParameter();
            if (previouslyGeneratedKeyDidNotFindResource) {
                value = null;
            }

            // a value equal to the null equivalent is handled like null, without a second attempt
            boolean shouldDoSecondAttempt = true;
            if (value != null && value.equals(parameter.getAnnotation().nullEquivalent())) {
                value = null;
                shouldDoSecondAttempt = false;
            }

            // Null is replaced by the annotation's paramValueForNull. If that is empty, the
            // placeholder is dropped by the dot handling further down.
            if (value == null) {
                value = parameter.getAnnotation().paramValueForNull();
            }

            // Setting the second-attempt flag is skipped when the value matched nullEquivalent.
            // The holder array lets this check see flags raised by earlier placeholders of the
            // same key.
            if (parameter.getAnnotation().useNullIfResourceNotFound() && shouldDoSecondAttempt) {
                // only one parameter may use this flag
                if (foundUseNullIfResourceNotFound[0]) {
                    throw new RuntimeException(
                                    "It is not possible to use the flag '@ResourceKeyParam(..., useNullIfResourceNotFound = true)' for more than one paramter! Found in '"
                                                    + methodDefinition.getMethod().toGenericString() + "'");
                }
                foundUseNullIfResourceNotFound[0] = true;
                methodDefinition.setSecondAttemptForNullableParameter();
            }
        }
        // The placeholder resolved to text, so the literal text before it is copied and the value
        // replaces it, leaving the surrounding dots as they are.
        if (parameter != null && value.length() != 0) {
            result.append(annotatedKey, currentIndex, matcher.start());
            result.append(value);
            currentIndex = matcher.end();
        }
        else {
            // Here the placeholder has no matching parameter or resolved to an empty string, so it
            // is dropped together with its neighbouring dots, and one dot is put back only where
            // text remains on both sides. For example "a.{x}.b" becomes "a.b", "{x}.b" becomes
            // "b", "a.{x}" becomes "a" and "a{x}.b" becomes "a.b".
            // The dot before the placeholder may be one that an empty placeholder just before it
            // put back, so "a.{x}.{y}.b" with both empty also becomes "a.b".
            boolean removedLeadingDot = false;
            result.append(annotatedKey, currentIndex, matcher.start());
            if (result.length() > 0 && result.charAt(result.length() - 1) == '.') {
                removedLeadingDot = true;
                result.setLength(result.length() - 1);
            }

            boolean removedTrailingDot = false;
            if (matcher.end() < annotatedKey.length()
                            && annotatedKey.charAt(matcher.end()) == '.') {
                removedTrailingDot = true;
                // Moving currentIndex past the following dot makes the next literal copy start
                // after it, which removes that dot.
                currentIndex = matcher.end() + 1;
            }
            else {
                currentIndex = matcher.end();
            }

            // At most one of these patterns puts a dot back. With no dot on either side, as in
            // "a{x}b" with x empty, none applies and the result is "ab".
            boolean twoDotsPattern = removedLeadingDot && removedTrailingDot;
            boolean trailingDotPattern = !removedLeadingDot && removedTrailingDot && result.length() > 0;
            boolean leadingDotPattern = !removedTrailingDot && removedLeadingDot && matcher.end() != annotatedKey.length();

            // normally one and only one dot is expected
            if (twoDotsPattern || trailingDotPattern || leadingDotPattern) {
                result.append('.');
            }
        }
        return currentIndex;
    }

    /**
     * Converts a key parameter's argument to the string used in the key. Null stays null and a
     * String is used as is. Other values go through the annotation's toStringMethod, or, when that
     * name is empty, an enum's name() or else toString().
     */
    static String getStringByParameterValue(MethodDefinition methodDefinition,
                    ResourceKeyParameter parameter) {
        String value;
        if (parameter == null) {
            value = null;
        }
        else {
            Object parameterValue = parameter.getValue();
            if (parameterValue == null) {
                value = null;
            }
            else if (parameterValue instanceof String) {
                value = ((String) parameterValue);
            }
            else {
                String toStringMethod = parameter.getAnnotation().toStringMethod();
                if (isDefaultToStringMethod(toStringMethod)) {
                    // name() is used for enums, so an overridden toString on an enum has no effect
                    // on the key.
                    value = (parameterValue instanceof Enum)
                                    ? ((Enum<?>) parameterValue).name()
                                    : parameterValue.toString();
                }
                else {
                    Class<? extends Object> parameterClass = parameterValue.getClass();
                    Method method;
                    try {
                        // getMethod finds only public no-argument methods, inherited ones
                        // included. Its result is cast to String. A missing method, an exception
                        // inside it or a non-String result all end in the RuntimeException below,
                        // whose parameter index counts from 0.
                        method = parameterClass.getMethod(toStringMethod);
                        value = (String) method.invoke(parameterValue);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(
                                        "Could not call method '"
                                                        + parameter.getAnnotation().toStringMethod()
                                                        + "' on " + parameter.getParamIndex()
                                                        + "th parameter holding value '"
                                                        + parameterValue.toString() + "' during processing '"
                                                        + methodDefinition.getMethod().toGenericString() + "'",
                                        e);
                    }
                }
            }
        }
        return value;
    }

    /**
     * An empty method name selects the default conversion.
     */
    static boolean isDefaultToStringMethod(String toStringMethod) {
        return toStringMethod == "" || toStringMethod.equals("");
    }

    /**
     * Returns null when the method has no key parameters. Otherwise it builds a list like "id='7',
     * lang=null" from the strings recorded while the key was built.
     */
    public static StringBuilder getEffectiveParametersAsStringBuilder(MethodDefinition methodDefinition) {
        StringBuilder effectiveParams = null;
        if (methodDefinition.getParams() != null && methodDefinition.getParams().size() > 0) {
            effectiveParams = new StringBuilder();
            // Entries come in HashMap iteration order, which need not match parameter order.
            for (Map.Entry<String, ResourceKeyParameter> param : methodDefinition.getParams().entrySet()) {
                if (effectiveParams.length() != 0)
                    effectiveParams.append(", ");
                effectiveParams.append(param.getKey());
                effectiveParams.append("=");
                String valueStr = param.getValue().getValueStr();
                // A parameter with no recorded string prints as the bare word null; recorded
                // strings are wrapped in single quotes.
                if (valueStr == null) {
                    effectiveParams.append("null");
                }
                else {
                    effectiveParams.append('\'');
                    effectiveParams.append(valueStr);
                    effectiveParams.append('\'');
                }
            }
        }
        return effectiveParams;
    }
}
