/*
 * Builds and combines token providers and uses one to expand bracketed names in text: map adapts a
 * provider to another source type, chain tries several in order, and the empty and passthrough
 * providers act as fallbacks.
 */
package com.misario.pki.certman.utils.token;

import java.util.function.Function;

public class TokenUtils {

    public static <T, U> TokenProvider<U> map(Function<U, T> mapper, TokenProvider<T> tokenProvider) {
        return (source, key) -> tokenProvider.getToken(mapper.apply(source), key);
    }

    public static <T> TokenProvider<T> chain(TokenProvider<T>... tokenProviders) {
        return (source, key) -> {
            // The first non-null answer wins, so earlier providers shadow later ones; with no
            // providers, or none answering, the result is null.
            for (TokenProvider<T> provider : tokenProviders) {
                var token = provider.getToken(source, key);
                if (token != null) {
                    return token;
                }
            }
            return null;
        };
    }

    public static <T> TokenProvider<T> emptyTokenProvider() {
        // Placed last in a chain, it makes every unknown token expand to an empty string instead
        // of staying in the text.
        return (source, key) -> "";
    }

    public static <T> TokenProvider<T> passthroughTokenProvider() {
        // Returning the key itself turns "[name]" into "name".
        return (source, key) -> key;
    }

    // Replaces [name] tokens with the provider's value; "[[" yields a literal "[",
    // and tokens the provider does not know are left as they are
    public static <T> String replaceTokens(TokenProvider<T> tokenProvider, T source, String input) {
        StringBuilder result = new StringBuilder();

        int begin = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A '[' as the final character cannot open a token and is copied as text.
            if (c == '[' && i < input.length() - 1) {
                result.append(input, begin, i);
                begin = i;
                if (input.charAt(i + 1) == '[') {
                    i++;
                    begin++;
                    continue;
                }
                do {
                    i++;
                    c = input.charAt(i);
                } while (i < input.length() - 1 && (Character.isAlphabetic(c) || Character.isDigit(c)));
                if (c == ']') {
                    String key = input.substring(begin + 1, i);
                    String token = tokenProvider.getToken(source, key);
                    if (token != null) {
                        result.append(token);
                        // Moving begin past ']' drops the bracketed name; on a null token begin
                        // stays at '[' and the original text is copied later.
                        begin = i + 1;
                    }
                }
            }
        }

        if (begin < input.length()) {
            result.append(input, begin, input.length());
        }

        return result.toString();
    }
}
