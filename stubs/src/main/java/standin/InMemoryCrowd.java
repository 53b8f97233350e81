/*
 * Stand-in for the host's embedded Crowd: the user directories, their users (with passwords and
 * attributes), groups and memberships, kept in memory and seeded at start from a small text file.
 * It serves CrowdService (users as the application sees them: a name belongs to the first active
 * directory, in directory order, that has it), CrowdDirectoryService and DirectoryManager, whose
 * searches run for real over the stored users: terms joined with AND or OR, and in CONTAINS and
 * STARTS_WITH terms '%' stands for any text, as in the host's database search. Names compare
 * ignoring case.
 */
package standin;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class InMemoryCrowd implements CrowdService, CrowdDirectoryService, DirectoryManager {

    private final List<StoredDirectory> directories = new ArrayList<>();

    /**
     * Reads the seed: one record a line, fields split on blanks, the last field taking the rest of
     * the line; '#' starts a comment.
     * <pre>
     * directory ID TYPE OPERATIONS(all|none|OP,OP) NAME
     * user DIRECTORY-ID NAME PASSWORD ACTIVE(yes|no) EMAIL DISPLAY NAME
     * group DIRECTORY-ID NAME MEMBER...   (a member that names a group of the directory is a nested group)
     * </pre>
     */
    public static InMemoryCrowd load(InputStream seed) throws IOException {
        InMemoryCrowd crowd = new InMemoryCrowd();
        List<String[]> groups = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(seed, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String kind = line.split("\\s+", 2)[0];
                if (kind.equals("directory")) {
                    String[] f = line.split("\\s+", 5);
                    Set<OperationType> operations = EnumSet.noneOf(OperationType.class);
                    if (f[3].equals("all")) {
                        operations = EnumSet.allOf(OperationType.class);
                    } else if (!f[3].equals("none")) {
                        for (String op : f[3].split(",")) {
                            operations.add(OperationType.valueOf(op));
                        }
                    }
                    crowd.directories.add(new StoredDirectory(ImmutableDirectory.newBuilder()
                            .setId(Long.parseLong(f[1]))
                            .setType(DirectoryType.valueOf(f[2]))
                            .setAllowedOperations(operations)
                            .setName(f[4])
                            .setDescription(f[4])
                            .setImplementationClass("standin.InMemoryCrowd")
                            .toDirectory()));
                } else if (kind.equals("user")) {
                    String[] f = line.split("\\s+", 7);
                    StoredDirectory dir = crowd.directory(Long.parseLong(f[1]));
                    StoredUser user = new StoredUser(f[2], dir.id(), f[6], f[5], f[4].equals("yes"));
                    dir.users.put(key(f[2]), user);
                    dir.passwords.put(key(f[2]), f[3]);
                } else if (kind.equals("group")) {
                    groups.add(line.split("\\s+"));
                    StoredDirectory dir = crowd.directory(Long.parseLong(line.split("\\s+")[1]));
                    String name = line.split("\\s+")[2];
                    dir.groups.put(key(name), new StoredGroup(name, dir.id()));
                } else {
                    throw new IOException("Unknown seed record: " + line);
                }
            }
        } catch (DirectoryNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        }
        for (String[] f : groups) {
            StoredDirectory dir = crowd.directories.stream().filter(d -> d.id() == Long.parseLong(f[1])).findFirst().get();
            StoredGroup group = dir.groups.get(key(f[2]));
            for (int i = 3; i < f.length; i++) {
                (dir.groups.containsKey(key(f[i])) ? group.groupMembers : group.userMembers).add(key(f[i]));
            }
        }
        return crowd;
    }

    private static String key(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    // ---- the host's own uses ----

    /**
     * The application's user if the password is right and the user active, else null. The
     * user's failed-attempt count goes up on a wrong password; a login resets it and records the
     * time of this authentication.
     */
    public synchronized StoredUser authenticate(String name, String password) {
        StoredUser user = findEffectiveUser(name);
        if (user == null || password == null) {
            return null;
        }
        StoredDirectory dir = directories.stream().filter(d -> d.id() == user.getDirectoryId()).findFirst().get();
        if (!password.equals(dir.passwords.get(key(name))) || !user.isActive()) {
            String failed = user.getValue("failedAuthenticationAttemptCount");
            user.attributes.put("failedAuthenticationAttemptCount",
                    Set.of(String.valueOf(failed == null ? 1 : Long.parseLong(failed) + 1)));
            return null;
        }
        user.attributes.put("failedAuthenticationAttemptCount", Set.of("0"));
        user.attributes.put("lastAuthenticationTimestamp", Set.of(String.valueOf(System.currentTimeMillis())));
        return user.copy();
    }

    /** Sets one attribute of the user in its directory; the value is kept as its text. */
    public synchronized void setUserAttribute(com.atlassian.crowd.embedded.api.User user, String name, Object value) {
        StoredUser stored = stored(user.getDirectoryId(), user.getName());
        if (stored != null) {
            stored.attributes.put(name, Set.of(String.valueOf(value)));
        }
    }

    /** Changes a user's display name and e-mail address in its directory (the host's account pages). */
    public synchronized void updateUser(com.atlassian.crowd.embedded.api.User user, String displayName, String emailAddress) {
        StoredUser stored = stored(user.getDirectoryId(), user.getName());
        if (stored != null) {
            stored.displayName = displayName == null ? stored.displayName : displayName;
            stored.emailAddress = emailAddress == null ? stored.emailAddress : emailAddress;
        }
    }

    /** Every user the application sees, each name once, in directory order. */
    public synchronized List<StoredUser> getApplicationUsers() {
        Map<String, StoredUser> users = new LinkedHashMap<>();
        for (StoredDirectory dir : directories) {
            if (dir.config.isActive()) {
                dir.users.forEach((k, u) -> users.putIfAbsent(k, u.copy()));
            }
        }
        return new ArrayList<>(users.values());
    }

    private StoredUser findEffectiveUser(String name) {
        for (StoredDirectory dir : directories) {
            StoredUser user = dir.users.get(key(name));
            if (dir.config.isActive() && user != null) {
                return user;
            }
        }
        return null;
    }

    private StoredUser stored(long directoryId, String name) {
        return directories.stream().filter(d -> d.id() == directoryId).findFirst()
                .map(d -> d.users.get(key(name))).orElse(null);
    }

    private StoredDirectory directory(long directoryId) throws DirectoryNotFoundException {
        return directories.stream().filter(d -> d.id() == directoryId).findFirst()
                .orElseThrow(() -> new DirectoryNotFoundException("No directory with id " + directoryId));
    }

    private static void require(StoredDirectory dir, OperationType operation) throws DirectoryPermissionException {
        if (!dir.config.getAllowedOperations().contains(operation)) {
            throw new DirectoryPermissionException("Directory " + dir.config.getName() + " does not allow " + operation);
        }
    }

    // ---- CrowdService ----

    @Override
    public synchronized com.atlassian.crowd.embedded.api.User getUser(String name) {
        StoredUser user = findEffectiveUser(name);
        return user == null ? null : user.copy();
    }

    @Override
    public synchronized com.atlassian.crowd.embedded.api.UserWithAttributes getUserWithAttributes(String name) {
        StoredUser user = findEffectiveUser(name);
        return user == null ? null : user.copy();
    }

    @Override
    public synchronized boolean isUserMemberOfGroup(String userName, String groupName) {
        StoredUser user = findEffectiveUser(userName);
        if (user == null) {
            return false;
        }
        StoredDirectory dir = directories.stream().filter(d -> d.id() == user.getDirectoryId()).findFirst().get();
        return dir.parentGroups(key(userName), false, true).contains(key(groupName));
    }

    @Override
    public synchronized boolean removeUser(com.atlassian.crowd.embedded.api.User user) {
        if (user == null) {
            return false;
        }
        // Unlike Crowd, where removing a user is refused when the user's directory does not allow
        // deleting users, this removal checks none of the directory's allowed operations. Only the
        // DirectoryManager removeUser further down calls require for DELETE_USER before it
        // delegates here.
        for (StoredDirectory dir : directories) {
            if (dir.id() == user.getDirectoryId() && dir.users.remove(key(user.getName())) != null) {
                dir.passwords.remove(key(user.getName()));
                dir.groups.values().forEach(g -> g.userMembers.remove(key(user.getName())));
                return true;
            }
        }
        return false;
    }

    // ---- CrowdDirectoryService ----

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return directories.stream().map(d -> d.config).collect(Collectors.toList());
    }

    @Override
    public synchronized Directory updateDirectory(Directory directory) {
        for (StoredDirectory dir : directories) {
            if (dir.id() == directory.getId()) {
                dir.config = ImmutableDirectory.newBuilder(directory).setUpdatedDate(new Date()).toDirectory();
                return dir.config;
            }
        }
        throw new IllegalArgumentException("No directory with id " + directory.getId());
    }

    @Override
    public synchronized void setDirectoryPosition(long directoryId, int position) {
        for (StoredDirectory dir : directories) {
            if (dir.id() == directoryId) {
                directories.remove(dir);
                directories.add(Math.max(0, Math.min(position, directories.size())), dir);
                return;
            }
        }
        throw new IllegalArgumentException("No directory with id " + directoryId);
    }

    // ---- DirectoryManager ----

    @Override
    public synchronized Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return directory(directoryId).config;
    }

    @Override
    public synchronized User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        return findUserWithAttributesByName(directoryId, userName);
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        StoredUser user = directory(directoryId).users.get(key(userName));
        if (user == null) {
            throw new UserNotFoundException("User " + userName + " not found in directory " + directoryId);
        }
        return user.copy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        List<StoredUser> found = directory(directoryId).users.values().stream()
                .filter(u -> matches(u, query.getSearchRestriction()))
                .collect(Collectors.toList());
        Function<StoredUser, Object> as = query.getReturnType() == String.class ? StoredUser::getName : StoredUser::copy;
        return (List<T>) window(found.stream().map(as).collect(Collectors.toList()), query.getStartIndex(), query.getMaxResults());
    }

    /**
     * Users or groups across the active directories in directory order, each name once (the
     * first directory that has it), filtered by the query's restriction; a null restriction
     * matches all.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Iterable<T> search(EntityQuery<T> query) {
        Map<String, Object> found = new LinkedHashMap<>();
        boolean groups = query.getEntityDescriptor().getEntityType() == EntityDescriptor.Entity.GROUP;
        for (StoredDirectory dir : directories) {
            if (!dir.config.isActive()) {
                continue;
            }
            if (groups) {
                // Groups are added without any test against the query's search restriction. A
                // group search here therefore returns every group of the active directories, each
                // name once, whereas Crowd filters groups by the restriction just as it filters
                // users.
                dir.groups.values().forEach(g -> found.putIfAbsent(key(g.name),
                        query.getReturnType() == String.class ? g.name : new GroupTemplate(g.name, dir.id())));
            } else {
                dir.users.values().stream().filter(u -> matches(u, query.getSearchRestriction()))
                        .forEach(u -> found.putIfAbsent(key(u.getName()), query.getReturnType() == String.class ? u.getName() : u.copy()));
            }
        }
        return (List<T>) window(new ArrayList<>(found.values()), query.getStartIndex(), query.getMaxResults());
    }

    private static boolean matches(StoredUser user, SearchRestriction restriction) {
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction b = (BooleanRestriction) restriction;
            return b.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? b.getRestrictions().stream().allMatch(r -> matches(user, r))
                    : b.getRestrictions().stream().anyMatch(r -> matches(user, r));
        } else if (restriction instanceof TermRestriction) {
            TermRestriction<?> term = (TermRestriction<?>) restriction;
            Object actual;
            switch (term.getProperty().getPropertyName()) {
                case "name": actual = user.getName(); break;
                case "email": actual = user.getEmailAddress(); break;
                case "displayName": actual = user.getDisplayName(); break;
                case "active": actual = user.isActive(); break;
                // Crowd's user term keys also include firstName, lastName, createdDate and
                // updatedDate, which name user fields. Here those names fall through to an
                // attribute lookup, so such a term matches only an attribute stored under that
                // name and never the user's own first name, last name or dates.
                default: actual = user.getValue(term.getProperty().getPropertyName());
            }
            if (!(actual instanceof String) || !(term.getValue() instanceof String)) {
                return java.util.Objects.equals(actual, term.getValue());
            }
            String a = key((String) actual);
            String v = key((String) term.getValue());
            if (term.getMatchMode() == MatchMode.EXACTLY_MATCHES) {
                return a.equals(v);
            }
            // As in the host's database search (SQL LIKE), '%' in the value stands for any text.
            String like = Arrays.stream(v.split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
            // Every match mode other than EXACTLY_MATCHES and STARTS_WITH is handled as a
            // containment test. That includes LESS_THAN, GREATER_THAN and NULL, which in Crowd
            // compare ordering or test for a missing value. A NULL term with a null value never
            // reaches this point, because the value is not a String and the Objects.equals branch
            // above handles it.
            return Pattern.compile(term.getMatchMode() == MatchMode.STARTS_WITH ? like + ".*" : ".*" + like + ".*",
                    Pattern.DOTALL).matcher(a).matches();
        }
        return true;
    }

    private static <T> List<T> window(List<T> all, int start, int max) {
        int from = Math.min(Math.max(start, 0), all.size());
        int to = max == EntityQuery.ALL_RESULTS ? all.size() : Math.min(all.size(), from + max);
        return new ArrayList<>(all.subList(from, to));
    }

    @Override
    public synchronized User addUser(long directoryId, UserTemplate template, PasswordCredential credential)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserAlreadyExistsException {
        StoredDirectory dir = directory(directoryId);
        require(dir, OperationType.CREATE_USER);
        if (dir.users.containsKey(key(template.getName()))) {
            throw new UserAlreadyExistsException("User " + template.getName() + " already exists in directory " + directoryId);
        }
        String displayName = template.getDisplayName() != null ? template.getDisplayName()
                : ((template.getFirstName() == null ? "" : template.getFirstName() + " ")
                   + (template.getLastName() == null ? "" : template.getLastName())).trim();
        StoredUser user = new StoredUser(template.getName(), directoryId, displayName, template.getEmailAddress(), template.isActive());
        if (template.getFirstName() != null || template.getLastName() != null) {
            user.firstName = template.getFirstName();
            user.lastName = template.getLastName();
        }
        dir.users.put(key(user.getName()), user);
        dir.passwords.put(key(user.getName()), credential == null ? null : credential.getCredential());
        return user.copy();
    }

    @Override
    public synchronized void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        StoredDirectory dir = directory(directoryId);
        require(dir, OperationType.UPDATE_USER_ATTRIBUTE);
        StoredUser user = dir.users.get(key(userName));
        if (user == null) {
            throw new UserNotFoundException("User " + userName + " not found in directory " + directoryId);
        }
        attributes.forEach((k, v) -> user.attributes.put(k, new LinkedHashSet<>(v)));
    }

    @Override
    public synchronized void removeUser(long directoryId, String userName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        StoredDirectory dir = directory(directoryId);
        require(dir, OperationType.DELETE_USER);
        StoredUser user = dir.users.get(key(userName));
        if (user == null) {
            throw new UserNotFoundException("User " + userName + " not found in directory " + directoryId);
        }
        removeUser(user);
    }

    @Override
    public synchronized Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        StoredGroup group = directory(directoryId).groups.get(key(groupName));
        if (group == null) {
            throw new GroupNotFoundException("Group " + groupName + " not found in directory " + directoryId);
        }
        return new GroupTemplate(group.name, directoryId);
    }

    @Override
    public synchronized Group addGroup(long directoryId, GroupTemplate template)
            throws DirectoryPermissionException, DirectoryNotFoundException, InvalidGroupException {
        StoredDirectory dir = directory(directoryId);
        require(dir, OperationType.CREATE_GROUP);
        if (dir.groups.containsKey(key(template.getName()))) {
            throw new InvalidGroupException("Group " + template.getName() + " already exists in directory " + directoryId);
        }
        dir.groups.put(key(template.getName()), new StoredGroup(template.getName(), directoryId));
        return new GroupTemplate(template.getName(), directoryId);
    }

    @Override
    public synchronized void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipAlreadyExistsException {
        StoredGroup group = membership(directoryId, userName, groupName);
        if (!group.userMembers.add(key(userName))) {
            throw new MembershipAlreadyExistsException(userName + " is already in " + groupName);
        }
    }

    @Override
    public synchronized void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException {
        StoredGroup group = membership(directoryId, userName, groupName);
        if (!group.userMembers.remove(key(userName))) {
            throw new MembershipNotFoundException(userName + " is not in " + groupName);
        }
    }

    private StoredGroup membership(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException {
        StoredDirectory dir = directory(directoryId);
        require(dir, OperationType.UPDATE_GROUP);
        if (!dir.users.containsKey(key(userName))) {
            throw new UserNotFoundException("User " + userName + " not found in directory " + directoryId);
        }
        StoredGroup group = dir.groups.get(key(groupName));
        if (group == null) {
            throw new GroupNotFoundException("Group " + groupName + " not found in directory " + directoryId);
        }
        return group;
    }

    @Override
    public synchronized <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException {
        return searchRelationships(directory(directoryId), query, false);
    }

    @Override
    public synchronized <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException {
        return searchRelationships(directory(directoryId), query, true);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> searchRelationships(StoredDirectory dir, MembershipQuery<T> query, boolean nested) {
        String name = key(query.getEntityNameToMatch());
        boolean matchGroup = query.getEntityToMatch().getEntityType() == EntityDescriptor.Entity.GROUP;
        boolean returnGroups = query.getEntityToReturn().getEntityType() == EntityDescriptor.Entity.GROUP;
        Set<String> keys;
        if (!query.isFindChildren()) {
            keys = dir.parentGroups(name, matchGroup, nested);
        } else {
            keys = new LinkedHashSet<>();
            Set<String> groups = new LinkedHashSet<>(Set.of(name));
            if (nested) {
                groups = dir.childGroups(name);
            }
            for (String g : groups) {
                StoredGroup group = dir.groups.get(g);
                if (group != null) {
                    keys.addAll(returnGroups ? group.groupMembers : group.userMembers);
                }
            }
            if (nested && returnGroups) {
                keys.remove(name);
            }
        }
        List<Object> result = new ArrayList<>();
        for (String k : new java.util.TreeSet<>(keys)) {
            if (returnGroups) {
                StoredGroup g = dir.groups.get(k);
                result.add(query.getReturnType() == String.class ? g.name : new GroupTemplate(g.name, dir.id()));
            } else if (dir.users.containsKey(k)) {
                StoredUser u = dir.users.get(k);
                result.add(query.getReturnType() == String.class ? u.getName() : u.copy());
            }
        }
        return (List<T>) window(result, query.getStartIndex(), query.getMaxResults());
    }

    // ---- the stored data ----

    private static final class StoredDirectory {
        Directory config;
        final Map<String, StoredUser> users = new TreeMap<>();
        final Map<String, String> passwords = new TreeMap<>();
        final Map<String, StoredGroup> groups = new TreeMap<>();

        StoredDirectory(Directory config) {
            this.config = config;
        }

        long id() {
            return config.getId();
        }

        /** The keys of the groups the entity is directly in, and with nested also their parents. */
        Set<String> parentGroups(String entityKey, boolean entityIsGroup, boolean nested) {
            Set<String> result = new LinkedHashSet<>();
            List<String> todo = new ArrayList<>(List.of(entityKey));
            boolean isGroup = entityIsGroup;
            while (!todo.isEmpty()) {
                String current = todo.remove(0);
                for (StoredGroup g : groups.values()) {
                    boolean member = isGroup ? g.groupMembers.contains(current) : g.userMembers.contains(current);
                    if (member && result.add(key(g.name)) && nested) {
                        todo.add(key(g.name));
                    }
                }
                isGroup = true;
                if (!nested) {
                    break;
                }
            }
            return result;
        }

        /** The group and every group nested in it. */
        Set<String> childGroups(String groupKey) {
            Set<String> result = new LinkedHashSet<>(List.of(groupKey));
            List<String> todo = new ArrayList<>(result);
            while (!todo.isEmpty()) {
                StoredGroup g = groups.get(todo.remove(0));
                if (g != null) {
                    g.groupMembers.stream().filter(result::add).forEach(todo::add);
                }
            }
            return result;
        }
    }

    private static final class StoredGroup {
        final String name;
        final long directoryId;
        final Set<String> userMembers = new LinkedHashSet<>();
        final Set<String> groupMembers = new LinkedHashSet<>();

        StoredGroup(String name, long directoryId) {
            this.name = name;
            this.directoryId = directoryId;
        }
    }

    /** A user of one directory; the services hand out copies, so a caller never changes the store. */
    public static final class StoredUser implements UserWithAttributes, TimestampedUser {
        private final String name;
        private final long directoryId;
        private String displayName;
        private String emailAddress;
        private final boolean active;
        private final Date createdDate;
        private String firstName;
        private String lastName;
        private final Map<String, Set<String>> attributes = new TreeMap<>();

        StoredUser(String name, long directoryId, String displayName, String emailAddress, boolean active) {
            this(name, directoryId, displayName, emailAddress, active, new Date());
            this.firstName = displayName.contains(" ") ? displayName.substring(0, displayName.lastIndexOf(' ')) : "";
            this.lastName = displayName.substring(displayName.lastIndexOf(' ') + 1);
        }

        private StoredUser(String name, long directoryId, String displayName, String emailAddress, boolean active, Date createdDate) {
            this.name = name;
            this.directoryId = directoryId;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.active = active;
            this.createdDate = createdDate;
        }

        StoredUser copy() {
            StoredUser copy = new StoredUser(name, directoryId, displayName, emailAddress, active, createdDate);
            copy.firstName = firstName;
            copy.lastName = lastName;
            attributes.forEach((k, v) -> copy.attributes.put(k, Collections.unmodifiableSet(new LinkedHashSet<>(v))));
            return copy;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String getFirstName() {
            return firstName;
        }

        @Override
        public String getLastName() {
            return lastName;
        }

        @Override
        public Date getCreatedDate() {
            return createdDate;
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Override
        public String getValue(String key) {
            Set<String> values = attributes.get(key);
            return values == null || values.isEmpty() ? null : values.iterator().next();
        }

        @Override
        public Set<String> getKeys() {
            return Collections.unmodifiableSet(attributes.keySet());
        }

        @Override
        public boolean isEmpty() {
            return attributes.isEmpty();
        }

        @Override
        public String toString() {
            return name + "@" + directoryId;
        }
    }
}
