/*
 * Serves an admin page that searches users across all user directories, shows where each username
 * exists and which copies are shadowed, exports the result as CSV, and removes or moves users
 * between directories. A GET renders the page or, with format=csv, streams the search as a CSV
 * download. A POST first performs a removal and/or a move and then renders the page again, so the
 * search it shows reflects the change. searchUsers queries every directory and merges copies of
 * one username case-insensitively into UserInDirectory entries. It then narrows that map in place
 * with a fixed chain of filters, whose choices come from request parameters and are echoed into
 * the Velocity model.
 */
package org.obredor.atlaskerb.dircopy;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageUsersInDirectoriesServlet extends RequireAdminServlet
{

    private final static Logger log = LoggerFactory.getLogger(ManageUsersInDirectoriesServlet.class);
    /**
     * Value of shadowedInDirectory that keeps users with a shadowed copy in any directory, instead
     * of in one directory chosen by id.
     */
    private static final String SHADOWED_IN_ANY_DIRECTORY = "anyDirectory";
    /**
     * Values of the shadowedBy parameter: with the all-directories value every earlier copy
     * shadows later ones, while any other value, including none, counts only copies in active
     * directories.
     */
    private static final String SHADOWED_BY_ACTIVE_DIRECTORIES = "activeDirectories";
    private static final String SHADOWED_BY_ALL_DIRECTORIES = "allDirectories";
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    /**
     * Taken from hostApp once at construction and used for the searches and user changes below.
     */
    private final DirectoryManager directoryManager;

    @Inject
    public ManageUsersInDirectoriesServlet(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties  = bucket.getApplicationProperties();

        this.hostApp = bucket.getHostApp();
        directoryManager = hostApp.getDirectoryManager();
    }

    /**
     * GET changes nothing: it renders the page or downloads the current search as CSV.
     */
    protected void doGetKsso(
            final HttpServletRequestFacade req,
            final HttpServletResponseFacade resp) throws IOException
    {
        // Only the exact value csv selects the download; any other or missing format renders the
        // HTML page.
        if (StringUtils.equals("csv", req.getParameter("format"))) {
            List<Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories();
            Map<String, Object> searchModel = new HashMap<>();
            // searchUsers returns null when no username part was entered, in which case writeCsv
            // emits only the header row.
            Map<String, UserInDirectory> usersInDirectories = searchUsers(req, searchModel, directories);
            if (searchModel.get("errorMessage") != null) {
                // The search reported an error — render the page with it rather than a CSV that may be incomplete.
                modelAndRender(req, resp, null, null, false);
                return;
            }
            writeCsv(resp, usersInDirectories);
        } else {
            modelAndRender(req, resp, null, null, false);
        }
    }

    /**
     * Builds the Velocity model and renders the page, rerunning the search from the current
     * request parameters every time, so after a POST the results already show removed or moved
     * users. result and errorMessageList are null on GET.
     */
    private void modelAndRender(final HttpServletRequestFacade req,
                                       final HttpServletResponseFacade resp,
                                       final Result result, final ArrayList<String> errorMessageList, final boolean moveDone)
            throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "dark-features");
        model.put("menuItem", "manageUsersInDirectories");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        // Map.merge treats a null value as absent, so when there is no removal message the
        // search's warnings later simply take this key over; otherwise they are appended to the
        // removal message.
        model.put("errorMessage", result != null?result.errorMessage:null);
        model.put("errorUser", result != null?result.removeUser:null);
        model.put("errorMessageList", errorMessageList);
        List<Map<String, String>> groups = GroupSearchUtil.getGroupsAsListMap("",  userManager);
        model.put("groups", groups);
        model.put("onlySearchMainDirectory", req.getParameter("onlySearchMainDirectory"));
        List<Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories();
        model.put("directories", DirectoryDto.getVelocityCompatibleUserDirectories(directories));
        // The writable subset, as judged by the host app, is exposed separately from the full
        // directory list.
        List<Directory> writableDirectories = directories.stream()
                .filter(hostApp::isWritableDirectory)
                .collect(Collectors.toList());
        model.put("writableDirectories", DirectoryDto.getVelocityCompatibleUserDirectories(writableDirectories));

        // A null result (no username part) leaves usersInDirectories out of the model entirely.
        Map<String, UserInDirectory> usersInDirectories = searchUsers(req, model, directories);
        if (usersInDirectories != null) {
            model.put("usersInDirectories", usersInDirectories);
        }

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/manageUsersInDirectories.vm", model, resp.getWriter());
    }

    /**
     * Builds the search result for the given UI state: queries the directories and applies the filters
     * described by the request. Search-relevant parameters are echoed back into {@code model} so the page
     * re-renders the filter bar as submitted. Returns {@code null} when no username part was entered,
     * otherwise the (possibly empty) map of users in directories.
     */
    @Nullable
    private Map<String, UserInDirectory> searchUsers(final HttpServletRequestFacade req,
            final Map<String, Object> model, final List<Directory> directories) {
        String userNamePart = req.getParameter("userNamePart");
        if (StringUtils.isBlank(userNamePart)) {
            return null;
        }
        String usernameAtlassianSearch = userNamePart;

        final String emailPart = req.getParameter("emailPart");
        final String onlySearchMainDirectory = req.getParameter("onlySearchMainDirectory");
        final String submitButton = req.getParameter("submit");
        // Any submit value other than exactly Search, including none, switches to regex mode. The
        // directory query is then given the fixed term below instead of the typed text, the typed
        // text is applied later as a Java regex by filterUsingRegex, and the email filter follows
        // the same mode.
        final boolean regexSearch = !StringUtils.equals("Search", submitButton);
        if (regexSearch) {
            usernameAtlassianSearch = "%";
        }

        model.put("userNamePart", userNamePart);
        String searchFromDirectory = req.getParameter("searchFromDirectory");
        // The all-directories choice disables the directory filter and is not echoed into the
        // model.
        if (StringUtils.equals("allDirectories", searchFromDirectory)) {
            searchFromDirectory = null;
        } else {
            model.put("searchFromDirectory", searchFromDirectory);
        }
        String shadowedInDirectory = req.getParameter("shadowedInDirectory");
        // Blank and noShadowFilter both disable the shadow filter and are not echoed back.
        if (StringUtils.isBlank(shadowedInDirectory) || StringUtils.equals("noShadowFilter", shadowedInDirectory)) {
            shadowedInDirectory = null;
        } else {
            model.put("shadowedInDirectory", shadowedInDirectory);
        }
        // Only the exact all-directories value lets inactive directories shadow later copies. The
        // model always receives one of the two values, so an absent parameter is shown as the
        // active-only choice.
        boolean shadowedByAnyDirectory = StringUtils.equals(SHADOWED_BY_ALL_DIRECTORIES, req.getParameter("shadowedBy"));
        model.put("shadowedBy", shadowedByAnyDirectory ? SHADOWED_BY_ALL_DIRECTORIES : SHADOWED_BY_ACTIVE_DIRECTORIES);

        model.put("whatScimUsers", req.getParameter("whatScimUsers"));

        // One query is used for every directory; ALL_RESULTS removes any cap on the number of
        // users returned per directory.
        final EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(new TermRestriction<>(UserTermKeys.USERNAME, MatchMode.CONTAINS, usernameAtlassianSearch)).returningAtMost(EntityQuery.ALL_RESULTS);
        final Comparator<String> caseInsensitiveComparator = String::compareToIgnoreCase;
        // Keys compare case-insensitively, so Alice in one directory and alice in another land in
        // one entry, and iteration follows case-insensitive username order. The filters below
        // clear and refill this same instance, so the ordering survives them.
        final Map<String, UserInDirectory> usersInDirectories = new TreeMap<>(caseInsensitiveComparator);
        ArrayList<User> allUsersInDirectories = new ArrayList<>();
        // Track directories that could not be searched so we can surface a warning to the admin.
        final List<String> failedDirectoryNames = new ArrayList<>();

        // A directory that fails is logged and skipped; the remaining directories are still
        // searched.
        for (Directory directory : directories) {
            try {
                List<User> users = directoryManager.searchUsers(directory.getId(), userQuery);
                allUsersInDirectories.addAll(users);
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                log.error("Failed to get users from directory: " + directory.getName(), e);
                failedDirectoryNames.add(directory.getName());
            }
        }
        // Example: if directories X and Y fail, the text added is "Could not search directories:
        // X, Y. The results may be incomplete."
        if (!failedDirectoryNames.isEmpty()) {
            // Append rather than overwrite any error message already in the model.
            model.merge("errorMessage",
                    "Could not search directories: " + String.join(", ", failedDirectoryNames)
                            + ". The results may be incomplete.",
                    (earlier, latest) -> earlier + " " + latest);
        }

        // Builds the merged entries and applies the SCIM choice; every later filter only removes
        // entries from what this produced.
        addUserAttributesAndFilterScim(allUsersInDirectories, usersInDirectories, userNamePart, req.getParameter("whatScimUsers"));
        // Filters run in a fixed order: directory, shadowing, regex, group, email. Each refills
        // the map only after it finishes, so if one throws, for example on an invalid regex, the
        // map keeps the result of the earlier filters and the exception text is appended to
        // errorMessage.
        try {
            if (searchFromDirectory != null) {
                filterUsersFromSearchDirectory(searchFromDirectory, usersInDirectories, onlySearchMainDirectory);
            }
            if (shadowedInDirectory != null) {
                filterUsersShadowedInDirectory(shadowedInDirectory, !shadowedByAnyDirectory, usersInDirectories);
            }
            if (regexSearch) {
                filterUsingRegex(userNamePart, usersInDirectories);
            }
            final String searchFromGroup = req.getParameter("searchFromGroup");
            if (StringUtils.isNotBlank(searchFromGroup)) {
                model.put("searchFromGroup", searchFromGroup);
            }
            // Called even when the group parameter is blank; filterFromGroup then leaves the map
            // unchanged.
            filterFromGroup(searchFromGroup, usersInDirectories);
            if (StringUtils.isNotBlank(emailPart)) {
                model.put("emailPart",emailPart);
                filterEmail(emailPart, usersInDirectories, regexSearch);
            }
        } catch (final Exception e) {
            log.error("Error filtering users", e);
            // Append rather than overwrite — there may already be an error message about
            // failed searches on individual directories with more detail.
            model.merge("errorMessage", "Error filtering users: " + e.getMessage(),
                    (earlier, latest) -> earlier + " " + latest);
        }
        return usersInDirectories;
    }

    /**
     * Keeps a user only if at least one of its shadowed copies lies in the chosen directory,
     * compared by the id's string form, or, for the any-directory value, if it has any shadowed
     * copy at all. Example: for a user in directories 1 then 5, both active, copy 5 is shadowed,
     * so the user is kept for 5 but removed for 1.
     */
    private void filterUsersShadowedInDirectory(final String shadowedInDirectory,
                                                final boolean onlyActiveShadow,
                                                final Map<String, UserInDirectory> usersInDirectories) {
        final boolean anyDirectory = SHADOWED_IN_ANY_DIRECTORY.equals(shadowedInDirectory);
        usersInDirectories.entrySet().removeIf(entry -> entry.getValue().getShadowedDirectories(onlyActiveShadow).stream()
                .noneMatch(d -> anyDirectory || d.getDirectory().getId().toString().equals(shadowedInDirectory)));
    }

    /**
     * Returns the copies of one user that are shadowed, that is, every copy that comes after a copy able to
     * shadow it in {@code copiesInPriorityOrder}. The first copy is never shadowed.
     * <p/>
     * When {@code onlyActiveShadow} is set, only copies in active directories shadow later copies; otherwise
     * every copy does.
     */
    static List<DirectoryDetails> shadowedCopies(
            final List<DirectoryDetails> copiesInPriorityOrder,
            final boolean onlyActiveShadow) {
        List<DirectoryDetails> shadowed = new ArrayList<>();
        boolean shadowingCopySeen = false;
        // Example: copies in A (inactive), B and C (both active). With onlyActiveShadow, A is
        // skipped as a shadower, B is not shadowed because nothing shadowing came before it, and C
        // is shadowed, giving [C]. Without it, A shadows both, giving [B, C].
        for (DirectoryDetails copy : copiesInPriorityOrder) {
            // A copy is added before it is itself counted as a shadower, so the first copy can
            // never be in the result.
            if (shadowingCopySeen) {
                shadowed.add(copy);
            }
            if (onlyActiveShadow && !copy.getDirectory().isActive()) {
                continue;
            }
            shadowingCopySeen = true;
        }
        return shadowed;
    }

    /**
     * Writes one header row and one row per merged user, in the map's case-insensitive username
     * order. Multi-valued cells are joined with semicolons inside one quoted cell, and the Other
     * directories columns list every copy except the master.
     */
    private void writeCsv(final HttpServletResponseFacade resp, final Map<String, UserInDirectory> usersInDirectories)
            throws IOException {
        // The encoding is set before getWriter, because a servlet writer's charset is fixed when
        // it is obtained.
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=\"users-in-directories.csv\"");
        PrintWriter writer = resp.getWriter();

        writeCsvRow(writer, "Username", "Full name", "Email", "Active", "Highest priority directory",
                "Highest priority directory ID", "Highest priority directory disabled",
                "Highest priority directory read only", "Groups in highest priority directory",
                "Other directories", "Other directory IDs");

        if (usersInDirectories != null) {
            for (UserInDirectory user : usersInDirectories.values()) {
                DirectoryDetails master = user.getMasterDirectory();
                // Groups are null when the group lookup failed, and that cell is then written
                // empty.
                List<String> masterGroups = master.getGroups();
                // The disabled and read-only columns are the negations of the directory's active
                // flag and of the host app's writable check.
                writeCsvRow(writer,
                        user.getUserName(),
                        user.getFullname(),
                        user.getEmail(),
                        String.valueOf(user.isInOneOrMoreActiveDirs()),
                        master.getDirectory().getName(),
                        String.valueOf(master.getDirectory().getId()),
                        String.valueOf(!master.getDirectory().isActive()),
                        String.valueOf(!master.isWritable()),
                        masterGroups == null ? "" : String.join("; ", masterGroups),
                        user.getDirectories().stream().map(d -> d.getDirectory().getName()).collect(Collectors.joining("; ")),
                        user.getDirectories().stream().map(d -> String.valueOf(d.getDirectory().getId())).collect(Collectors.joining("; ")));
            }
        }
        writer.flush();
    }

    private static void writeCsvRow(final PrintWriter writer, final String... values) {
        writer.print(Arrays.stream(values)
                .map(ManageUsersInDirectoriesServlet::csvCell)
                .collect(Collectors.joining(",")));
        // Rows end with CRLF regardless of the platform line separator, which is why print is used
        // rather than println.
        writer.print("\r\n");
    }

    /**
     * Quotes a CSV field per RFC 4180, and also neutralises spreadsheet formula injection: a value that a
     * spreadsheet would treat as a formula ({@code =}, {@code +}, {@code -}, {@code @}, tab or CR at the start)
     * is prefixed with a quote so it is opened as literal text.
     */
    static String csvCell(final String value) {
        // A null field becomes an empty unquoted cell, which covers missing names or emails.
        if (value == null) {
            return "";
        }
        String v = value;
        if (!v.isEmpty() && "=+-@\t\r".indexOf(v.charAt(0)) >= 0) {
            v = "'" + v;
        }
        // Example: =SUM(A1) is written as "'=SUM(A1)" and a"b as "a""b"; every non-null value is
        // wrapped in quotes even when it holds no comma or quote.
        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    /**
     * Keeps users whose master copy is in the chosen directory; unless onlySearchMainDirectory is
     * exactly on, users with any other copy there are kept as well. The map is refilled rather
     * than replaced, so the caller's sorted instance survives.
     */
    private void filterUsersFromSearchDirectory(final String searchFromDirectory, final Map<String, UserInDirectory> usersInDirectories, String onlySearchMainDirectory) {
        final Map<String, UserInDirectory> filtered = new HashMap<>();
        for (Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
            UserInDirectory userInDirectory = entry.getValue();
            if (StringUtils.equals(userInDirectory.getMasterDirectory().getDirectory().getId().toString(), searchFromDirectory)) {
                filtered.put(entry.getKey(), entry.getValue());
            } else if (!StringUtils.equals("on", onlySearchMainDirectory)) {
                for (DirectoryDetails directoryDetails : userInDirectory.getDirectories()) {
                    if (directoryDetails.getDirectory().getId().toString().equals(searchFromDirectory)) {
                        filtered.put(entry.getKey(), entry.getValue());
                        break;
                    }
                }
            }
        }
        usersInDirectories.clear();
        usersInDirectories.putAll(filtered);
    }

    /**
     * Outcome of a removal handed to modelAndRender: errorMessage is null on success, and
     * removeUser names the targeted user either way.
     */
    private static class Result {
        public final String errorMessage;
        public final String removeUser;

        public Result(final String errorMessage, final String removeUser) {
            this.errorMessage = errorMessage;
            this.removeUser = removeUser;
        }
    }

    /**
     * Keeps users whose whole username matches the trimmed text as a case-sensitive Java regex:
     * adm.* keeps admin, but adm alone keeps only a user named exactly adm. An invalid pattern
     * throws PatternSyntaxException before the map is cleared.
     */
    private void filterUsingRegex(final String userNamePart, final Map<String, UserInDirectory> usersInDirectories) {
        if(StringUtils.isNotBlank(userNamePart)){
            String regexString=userNamePart.trim();
            final Map<String, UserInDirectory> filtered = new HashMap<>();
            for (final Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
                UserInDirectory userInDirectory = entry.getValue();
                if(userInDirectory.getUserName()!=null){
                    if(userInDirectory.getUserName().matches(regexString)){
                        filtered.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            usersInDirectories.clear();
            usersInDirectories.putAll(filtered);
        }
    }

    private void filterEmail(final String emailPart, final Map<String, UserInDirectory> usersInDirectories,final boolean regexSearch) {
        if(StringUtils.isNotBlank(emailPart)){
            final String filter=emailPart.trim().toLowerCase();
            final Map<String, UserInDirectory> filtered = new HashMap<>();
            for (final Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
                UserInDirectory userInDirectory = entry.getValue();
                String email = userInDirectory.getEmail();
                if(email!=null){
                    if(!regexSearch && email.toLowerCase().contains(filter)){
                        filtered.put(entry.getKey(), entry.getValue());
                    }else if(regexSearch && email.toLowerCase().matches(filter)){
                        filtered.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            usersInDirectories.clear();
            usersInDirectories.putAll(filtered);
        }
    }

    /**
     * Keeps users whose group list contains the exact group name; blank or the allGroups value
     * means no filtering. The list checked is the one the entry was created with, so only the
     * first found copy's groups count, and a null list from a failed lookup drops the user.
     */
    private void filterFromGroup(final String searchFromGroup, final Map<String, UserInDirectory> usersInDirectories) {
        if (StringUtils.equals("allGroups",searchFromGroup)){
            return;
        }
        if(StringUtils.isNotBlank(searchFromGroup)){
            final Map<String, UserInDirectory> filtered = new HashMap<>();
            for (final Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
                UserInDirectory userInDirectory = entry.getValue();
                if(userInDirectory.getGroups()!=null){
                    if(userInDirectory.getGroups().contains(searchFromGroup)){
                        filtered.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            usersInDirectories.clear();
            usersInDirectories.putAll(filtered);
        }
    }

    /**
     * Turns the flat list of users, one per directory copy, into merged entries and applies the
     * SCIM choice. The first copy met becomes an entry's master and later copies are appended as
     * other directories. A username survives if at least one of its copies passed, so a user with
     * one SCIM and one non-SCIM copy stays under either SCIM filter.
     */
    private void addUserAttributesAndFilterScim(final ArrayList<User> allUsersInDirectories, final Map<String, UserInDirectory> usersInDirectories, String userNamePart, String whatScimUsers) {
        final Set<String> usersPassingFilter = new HashSet<>();
        for (User user : allUsersInDirectories) {
            try {
                Directory directory = directoryManager.findDirectoryById(user.getDirectoryId());
                boolean removeThisUser = false;
                io.vavr.collection.Map<String, String> attributeMap = null;
                // A missing whatScimUsers or the allUsers value means no SCIM filtering; any other
                // value that is not onlyScim hides SCIM users.
                boolean showAllUsers = StringUtils.equals("allUsers", whatScimUsers) || whatScimUsers == null;
                // Attributes are loaded per copy only while fewer than 10000 users were found, or
                // always when a SCIM filter needs them. Otherwise attributeMap stays null and the
                // page gets empty attribute maps.
                if (allUsersInDirectories.size() < 10000 || !showAllUsers) {
                    boolean shouldOnlyShowScimUsers = StringUtils.equals("onlyScim", whatScimUsers);
                    try {
                        UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directory.getId(), user.getName());
                        // Example: a key with values {x} maps to x, and one with {a, b} to [a, b],
                        // in the set's iteration order.
                        attributeMap = io.vavr.collection.List.ofAll(userWithAttributes.getKeys()).toMap(key -> key, key -> {
                            // Join multi-valued attributes rather than picking an arbitrary value.
                            Set<String> values = userWithAttributes.getValues(key);
                            return values.size() == 1 ? values.iterator().next() : "[" + String.join(", ", values) + "]";
                        });
                        // A copy counts as SCIM when it carries the ksso.scim.id attribute,
                        // whatever its value.
                        if (!showAllUsers && shouldOnlyShowScimUsers && !attributeMap.containsKey("ksso.scim.id")) {
                            // SCIM users only filter, and not a SCIM user => remove this user
                            removeThisUser = true;
                        } else if (!showAllUsers && !shouldOnlyShowScimUsers && attributeMap.containsKey("ksso.scim.id")) {
                            // Hide SCIM users filter, and a SCIM user => remove this user
                            removeThisUser = true;
                        }
                    } catch (UserNotFoundException | OperationFailedException e) {
                        // When attributes cannot be read the copy is not marked for removal, so it
                        // passes either SCIM filter.
                        log.error("Failed to get user attributes from user: " + user.getName(), e);
                    }
                }
                if (!removeThisUser) {
                    // Names are lowercased with the root locale so they compare like the
                    // case-insensitive keys of the result map.
                    usersPassingFilter.add(user.getName().toLowerCase(Locale.ROOT));
                }

                // Lookup goes through the TreeMap's case-insensitive comparator, so a differently
                // cased name joins the existing entry.
                if (usersInDirectories.containsKey(user.getName())) {
                    DirectoryDto directoryDto = DirectoryDto.from(directory);
                    List<String> userCurrentGroups = getGroupNamesForUser(user.getName(), directoryDto);
                    usersInDirectories.get(user.getName()).addDirectory(directoryDto, hostApp.isWritableDirectory(directory), attributeMap, userCurrentGroups);
                } else {
                    DirectoryDto directoryDto = DirectoryDto.from(directory);
                    UserInDirectory userInDirectory = new UserInDirectory(user.getName(), user.getFirstName() + ' ' + user.getLastName(), user.getEmailAddress(), directoryDto, hostApp.isWritableDirectory(directory), attributeMap, getGroupNamesForUser(user.getName(), directoryDto));
                    usersInDirectories.put(user.getName(), userInDirectory);
                }
            } catch (DirectoryNotFoundException e) {
                log.error("Failed to get directory from user: " + user.getName(), e);
            }

        }
        // Drops every merged entry none of whose copies passed; a copy whose directory could not
        // be found is never added to the set.
        usersInDirectories.keySet().removeIf(username -> !usersPassingFilter.contains(username.toLowerCase(Locale.ROOT)));
    }

    /**
     * Returns the names of groups the user belongs to in one directory, directly or through
     * nesting, or null when the username is null or the lookup fails.
     */
    private List<String> getGroupNamesForUser(String username, DirectoryDto directory) {
        List<String> userCurrentGroups = null;
        if (username != null) {
            try {
                userCurrentGroups = hostApp.getDirectoryManager().searchNestedGroupRelationships(directory.getId(), getMembershipQuery(username));
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                log.error("Failed to get user groups from directory: " + directory.getName(), e);
            }
        }
        return userCurrentGroups;
    }

    /**
     * Asks for the names of all groups that are parents of the named user, starting at the first
     * result with no upper limit.
     */
    private MembershipQuery<String> getMembershipQuery(String username) {
        return QueryBuilder.queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(username).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);
    }

    /**
     * Handles removal and move in one request: a removeUser parameter removes one user and a
     * moveToDirectoryId parameter moves every selected user. Both may run, in that order, before
     * the page is rendered with their messages.
     */
    @Override
    protected void doPostKsso(final HttpServletRequestFacade req,
                                 final HttpServletResponseFacade resp) throws IOException {
        Result result = null;
        // The caller's name is read first so that both actions can refuse to act on the logged-in
        // admin.
        String loggedInUser = getLoggedInUsername(req);

        super.doPostKsso(req, resp);
        String errorMessage = null;

        ArrayList<String> errorMessageList = new ArrayList<>();

        final String removeUser = req.getParameter("removeUser");
        if (StringUtils.isNotBlank(removeUser)) {
                result = removeUser(removeUser, req, resp, errorMessage, loggedInUser);
        }
        final String moveToDirectoryId = req.getParameter("moveToDirectoryId");
        if (StringUtils.isNotBlank(moveToDirectoryId)) {
            // The id is parsed with Long.parseLong, so a non-numeric value throws before any user
            // is moved.
            moveUsers(Long.parseLong(moveToDirectoryId), req, resp, loggedInUser, errorMessageList);
        }
        modelAndRender(req, resp, result, errorMessageList, StringUtils.isNotBlank(moveToDirectoryId));
    }

    /**
     * Each selected user comes from a selectUser_<name> parameter, paired with dirForUser_<name>
     * holding that user's source directory id. The target directory sits at position 0 for the
     * whole loop and is returned to its earlier position afterwards, and a failure for one user is
     * recorded in errorMessageList while the loop carries on.
     */
    private void moveUsers(final long toDirectoryId, final HttpServletRequestFacade req, final HttpServletResponseFacade resp, String loggedInUser, ArrayList<String> errorMessageList) {
        int previousDirPriority = moveDirToTop(toDirectoryId);
        Enumeration<String> parameters = req.getParameterNames();
        for (String parameter : Collections.list(parameters)) {
            if (parameter.startsWith("selectUser_")) {
                String userToMove = parameter.replace("selectUser_", "");
                try {
                    // Example: selectUser_bob with dirForUser_bob=3 moves bob out of directory 3.
                    long fromDirectoryId = Long.parseLong(req.getParameter("dirForUser_" + userToMove));
                    moveUserToDir(fromDirectoryId, toDirectoryId, hostApp.getDirectoryManager().findUserByName(fromDirectoryId, userToMove), loggedInUser, errorMessageList);
                } catch (Exception e) {
                    errorMessageList.add("Failed to move user " + userToMove + " to directory: " + e.getMessage());
                }
            }
        }
        // Runs after the loop whether or not individual moves failed.
        hostApp.getCrowdDirectoryService().setDirectoryPosition(toDirectoryId, previousDirPriority);
    }

    // Moves the target directory to the top and returns its previous position.
    private int moveDirToTop(long toDirectoryId) {
        List<Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories();
        // If the id is not in the list, 0 is returned, so the later restore leaves the directory
        // at the top.
        int previousDirPriority = 0;
        // The directory's index in the findAllDirectories order is taken as its position.
        for (int d=0; d<directories.size();d++) {
            if (directories.get(d).getId() == toDirectoryId) {
                previousDirPriority = d;
                break;
            }
        }
        hostApp.getCrowdDirectoryService().setDirectoryPosition(toDirectoryId, 0);
        return previousDirPriority;
    }

    /**
     * 130 random bits written in base 32 give up to 26 characters of digits and lowercase letters.
     * The fixed suffix guarantees uppercase letters, lowercase letters and digits in every result,
     * and users copied into a new directory get this as their password.
     */
    private static String generateRandomPassword(){
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32)+"ABab23";
    }

    /**
     * Copies one user into the target directory and then deletes it from the source, in this
     * order: create with a random password, copy all attributes, move direct group memberships,
     * remove the source user. The logged-in user, compared ignoring case, is skipped without a
     * message. If creating the copy fails the source user is left untouched, but a group failure
     * is only recorded and the source user is still removed.
     */
    private void moveUserToDir(final long fromDirectoryId, final long toDirectoryId, final com.atlassian.crowd.embedded.api.User userToMove, String loggedInUser, ArrayList<String> errorMessageList) throws Exception {
        if (!userToMove.getName().equalsIgnoreCase(loggedInUser)) {
            // Attributes are read before the copy is created, so a missing source user fails the
            // move before anything is written.
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(fromDirectoryId, userToMove.getName());
            try {
                UserTemplate newUser = new UserTemplate(userToMove);
                newUser.setDirectoryId(toDirectoryId);
                directoryManager.addUser(toDirectoryId, newUser, new PasswordCredential(generateRandomPassword()));
            } catch (Exception e) {
                errorMessageList.add("Failed to add user: " + userToMove.getName() + " to directory: " + e.getMessage());
                return;
            }

            Set<String> keys = userWithAttributes.getKeys();
            // Values are copied set by set so multi-valued attributes keep every value.
            Map<String, Set<String>> attributes=new HashMap<>();
            for (String key : keys) {
                Set<String> values = userWithAttributes.getValues(key);
                attributes.put(key, values);
            }
            directoryManager.storeUserAttributes(toDirectoryId, userToMove.getName(), attributes);
            try {
                addGroupsToNewDirRemoveFromExistingUser(fromDirectoryId, toDirectoryId, userToMove);
            } catch (Exception e) {
                errorMessageList.add("Failed to remove groups from user " +userToMove + " in previous directory: " + e.getMessage());
            }
            directoryManager.removeUser(fromDirectoryId, userToMove.getName());
        }

    }

    /**
     * For each group the user belongs to directly in the source directory, makes sure a group of
     * that name exists in the target, creating it from the source group when findGroupByName
     * reports it missing. It then adds the user there and removes the source membership; nested
     * memberships are not followed, and the first failure stops the loop with later groups
     * unmoved.
     */
    private void addGroupsToNewDirRemoveFromExistingUser(long fromDirectoryId, long toDirectoryId, com.atlassian.crowd.embedded.api.User userToMove) throws DirectoryNotFoundException, OperationFailedException, InvalidGroupException, DirectoryPermissionException, UserNotFoundException, GroupNotFoundException, ReadOnlyGroupException, MembershipAlreadyExistsException, MembershipNotFoundException {
        MembershipQuery<Group> groupQuery = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(userToMove.getName()).returningAtMost(EntityQuery.ALL_RESULTS);
        List<Group> groups = directoryManager.searchDirectGroupRelationships(fromDirectoryId, groupQuery);
        for (Group group : groups) {
            try {
                directoryManager.findGroupByName(toDirectoryId, group.getName());
            } catch (GroupNotFoundException ex) {
                GroupTemplate newGroup = new GroupTemplate(group);
                newGroup.setDirectoryId(toDirectoryId);
                directoryManager.addGroup(toDirectoryId, newGroup);
            }
            directoryManager.addUserToGroup(toDirectoryId, userToMove.getName(), group.getName());
            directoryManager.removeUserFromGroup(fromDirectoryId, userToMove.getName(), group.getName());
        }
    }

    @Nullable
    private Result removeUser(String removeUser, HttpServletRequestFacade req, HttpServletResponseFacade resp, String errorMessage, String loggedInUser) {
        String removeFromDirectoryId = req.getParameter("removeFromDirectoryId");
        try {
            if (removeUser.equalsIgnoreCase(loggedInUser)) {
                errorMessage = "You cannot remove yourself from the system";
                return new Result(errorMessage, removeUser);
            }
            if (StringUtils.isNotBlank(removeFromDirectoryId)) {
                // Looking the directory up first turns an unknown id into an exception that is
                // reported below.
                Directory directory = directoryManager.findDirectoryById(Long.parseLong(removeFromDirectoryId));
                directoryManager.removeUser(directory.getId(), removeUser);
            } else {
                removeFromDirectoryId = "all directories";
                hostApp.getCrowdService().removeUser(hostApp.getCrowdService().getUser(removeUser));
            }
        } catch (Exception e) {
            errorMessage = "Failed to remove removeUser: " + removeUser + " from " + removeFromDirectoryId;
            log.warn(errorMessage, e);
        }
        return new Result(errorMessage, removeUser);
    }

    /**
     * One username merged across directories: the master copy plus other copies in the order they
     * were found. It is an inner class because its constructor asks the servlet for the master
     * copy's groups.
     */
    public class UserInDirectory {
        private final String userName;
        private final String fullname;
        private final String email;
        private boolean inOneOrMoreActiveDirs;
        private final DirectoryDetails masterDirectory;
        /**
         * Other copies only; the master is kept apart and never appears in this list.
         */
        private ArrayList<DirectoryDetails> directories;
        /**
         * Groups from the creating call, read by filterFromGroup; the master's DirectoryDetails
         * holds its own separately fetched list.
         */
        private final List<String> groups;

        public UserInDirectory(final String userName, final String fullname, final String email, final DirectoryDto masterDirectory, final boolean isWritable, final io.vavr.collection.Map<String, String> attributeMap, final List<String> groups) {
            this.userName = userName;
            this.fullname = fullname;
            this.email = email;
            // The master's groups are fetched again here rather than taken from the groups
            // argument.
            this.masterDirectory = new DirectoryDetails(masterDirectory, isWritable, attributeMap, getGroupNamesForUser(userName, masterDirectory));
            setInOneOrMoreActiveDirs(masterDirectory.isActive());
            this.directories = new ArrayList<>();
            this.groups = groups;
        }

        public String getUserName() {
            return userName;
        }

        public String getFullname() {
            return fullname;
        }

        public String getEmail() {
            return email;
        }

        public DirectoryDetails getMasterDirectory() {
            return masterDirectory;
        }

        public List<String> getGroups() {
            return groups;
        }

        public void addDirectory(final DirectoryDto directoryWrapper, final boolean isWritable, final io.vavr.collection.Map<String, String> attributeMap, List<String> groups) {
            directories.add(new DirectoryDetails(directoryWrapper, isWritable, attributeMap, groups));
            setInOneOrMoreActiveDirs(directoryWrapper.isActive());
        }

        public ArrayList<DirectoryDetails> getDirectories() {
            return directories;
        }

        /**
         * Builds the master-first order and lets shadowedCopies decide which copies are hidden.
         */
        public List<DirectoryDetails> getShadowedDirectories(final boolean onlyActiveShadow) {
            List<DirectoryDetails> copies = new ArrayList<>();
            copies.add(masterDirectory);
            copies.addAll(directories);
            return shadowedCopies(copies, onlyActiveShadow);
        }

        public boolean isInOneOrMoreActiveDirs() {
            return inOneOrMoreActiveDirs;
        }

        /**
         * Only ever sets the flag and never clears it, so it ends true if any copy's directory is
         * active.
         */
        private void setInOneOrMoreActiveDirs(final boolean isActive) {
            if (isActive) {
                this.inOneOrMoreActiveDirs = true;
            }
        }
    }

    /**
     * One copy of a user in one directory, with the host app's writability check, the copy's
     * attributes and its group names; attributes and groups may be null.
     */
    public static class DirectoryDetails {
        private final DirectoryDto directoryWrapper;
        private final boolean isWritable;
        private final io.vavr.collection.Map<String, String> attributeMap;
        private final List<String> groups;

        public DirectoryDetails(final DirectoryDto directoryWrapper, final boolean isWritable, final io.vavr.collection.Map<String, String> attributeMap, final List<String> groups) {
            this.directoryWrapper = directoryWrapper;
            this.isWritable = isWritable;
            this.attributeMap = attributeMap;
            this.groups = groups;
        }

        public DirectoryDto getDirectory() {
            return directoryWrapper;
        }

        public boolean isWritable() {
            return isWritable;
        }

        /**
         * attributeMap is null when attributes were not loaded, and callers then get an empty map
         * instead of null. Otherwise the vavr map is converted so templates receive a plain
         * java.util.Map.
         */
        public Map<String, String> getAttributeMap() {
            if (attributeMap == null) {
                return new HashMap<>();
            }
            return attributeMap.toJavaMap();
        }

        public List<String> getGroups() {
            return groups;
        }
    }

    /**
     * Option turns a missing remote user into a null name instead of failing on a null profile.
     */
    private String getLoggedInUsername(HttpServletRequestFacade req) {
        return Option.of(userManager.getRemoteUser(req)).map(UserProfile::getUsername).getOrNull();
    }
}
