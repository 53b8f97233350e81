/*
 * Stand-in for the host's Crowd API: an unchangeable directory configuration and the builder
 * that copies and changes one.
 */
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ImmutableDirectory implements Directory {

    private final Long id;
    private final String name;
    private final DirectoryType type;
    private final Map<String, String> attributes;
    private final boolean active;
    private final String description;
    private final String encryptionType;
    private final Date createdDate;
    private final Date updatedDate;
    private final String implementationClass;
    private final Set<OperationType> allowedOperations;

    private ImmutableDirectory(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.type = b.type;
        this.attributes = Collections.unmodifiableMap(new HashMap<>(b.attributes));
        this.active = b.active;
        this.description = b.description;
        this.encryptionType = b.encryptionType;
        this.createdDate = b.createdDate;
        this.updatedDate = b.updatedDate;
        this.implementationClass = b.implementationClass;
        this.allowedOperations = Collections.unmodifiableSet(b.allowedOperations.isEmpty()
                ? EnumSet.noneOf(OperationType.class) : EnumSet.copyOf(b.allowedOperations));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(Directory directory) {
        return new Builder()
                .setId(directory.getId())
                .setName(directory.getName())
                .setType(directory.getType())
                .setAttributes(directory.getAttributes())
                .setActive(directory.isActive())
                .setDescription(directory.getDescription())
                .setEncryptionType(directory.getEncryptionType())
                .setCreatedDate(directory.getCreatedDate())
                .setUpdatedDate(directory.getUpdatedDate())
                .setImplementationClass(directory.getImplementationClass())
                .setAllowedOperations(directory.getAllowedOperations());
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getEncryptionType() {
        return encryptionType;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public Date getUpdatedDate() {
        return updatedDate;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    @Override
    public Set<String> getValues(String key) {
        String value = attributes.get(key);
        return value == null ? null : Collections.singleton(value);
    }

    @Override
    public String getValue(String key) {
        return attributes.get(key);
    }

    @Override
    public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override
    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    @Override
    public String toString() {
        return "Directory[" + id + ", " + name + ", " + type + "]";
    }

    public static final class Builder {
        private Long id;
        private String name;
        private DirectoryType type = DirectoryType.INTERNAL;
        private Map<String, String> attributes = new HashMap<>();
        private boolean active = true;
        private String description;
        private String encryptionType;
        private Date createdDate = new Date();
        private Date updatedDate = new Date();
        private String implementationClass;
        private Set<OperationType> allowedOperations = EnumSet.noneOf(OperationType.class);

        public Builder setId(Long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(DirectoryType type) {
            this.type = type;
            return this;
        }

        public Builder setAttributes(Map<String, String> attributes) {
            this.attributes = new HashMap<>(attributes);
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setEncryptionType(String encryptionType) {
            this.encryptionType = encryptionType;
            return this;
        }

        public Builder setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Builder setUpdatedDate(Date updatedDate) {
            this.updatedDate = updatedDate;
            return this;
        }

        public Builder setImplementationClass(String implementationClass) {
            this.implementationClass = implementationClass;
            return this;
        }

        public Builder setAllowedOperations(Set<OperationType> allowedOperations) {
            this.allowedOperations = EnumSet.noneOf(OperationType.class);
            this.allowedOperations.addAll(allowedOperations);
            return this;
        }

        public Directory toDirectory() {
            return new ImmutableDirectory(this);
        }
    }
}
