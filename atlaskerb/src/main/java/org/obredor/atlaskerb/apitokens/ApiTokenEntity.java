/*
 * One stored API token: its number, owner, name (alias), the SHA-256 hash of its value (the value
 * itself is shown once, when it is made, and never kept), and when it was made and expires (ms).
 */
package org.obredor.atlaskerb.apitokens;

public final class ApiTokenEntity {

    private final int id;
    private final String username;
    private final String alias;
    private final String hashedToken;
    private final long created;
    private final long expires;

    public ApiTokenEntity(int id, String username, String alias, String hashedToken, long created, long expires) {
        this.id = id;
        this.username = username;
        this.alias = alias;
        this.hashedToken = hashedToken;
        this.created = created;
        this.expires = expires;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAlias() {
        return alias;
    }

    public String getHashedToken() {
        return hashedToken;
    }

    public long getCreated() {
        return created;
    }

    public long getExpires() {
        return expires;
    }
}
