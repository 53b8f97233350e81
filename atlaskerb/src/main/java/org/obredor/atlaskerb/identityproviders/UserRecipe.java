/*
 * The details a just-in-time created user gets, each taken from the identity provider's answer.
 */
package org.obredor.atlaskerb.identityproviders;

public class UserRecipe {

    private final Value username;
    private final Value name;
    private final Value email;

    public UserRecipe(String username, String name, String email) {
        this.username = new Value(username);
        this.name = new Value(name);
        this.email = new Value(email);
    }

    public Value getUsername() {
        return username;
    }

    public Value getName() {
        return name;
    }

    public Value getEmail() {
        return email;
    }

    /** One detail; its value may be null when the answer lacks it. */
    public static class Value {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
