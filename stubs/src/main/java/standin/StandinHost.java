/*
 * The stand-in Bitbucket: a plain host program that loads the plug-in and serves it on
 * localhost, doing the host's part and no more. It seeds the in-memory users, keeps plug-in
 * settings in its home directory, loads the plug-in's classes in their own class loader, reads
 * the plug-in's atlassian-plugin.xml, creates the plug-in's classes with Spring (component scan
 * of org.obredor.atlaskerb, the host's services as beans), serves the descriptor's filters and
 * servlets (under /plugins/servlet), the host's own pages and a SAML IdP stand-in (under
 * /standin-idp) with Jetty over HTTP and HTTPS (a self-signed certificate made at start), and
 * calls LifecycleAware.onStart once it is up.
 * main starts it from system properties (see Settings); tests call start in-process.
 */
package standin;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.stash.internal.crowd.CrowdControl;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class StandinHost {

    private static final Logger log = LoggerFactory.getLogger(StandinHost.class);

    private final Settings settings;
    private final ClassLoader pluginLoader;
    private final InMemoryCrowd crowd;
    private final HostUsers users;
    private final HostWeb web = new HostWeb();
    private final StandinSchedulerService scheduler = new StandinSchedulerService();
    private final ListMailService mail;
    private final FilePluginSettings pluginSettings;
    private final HostProperties properties;
    private final List<Object> hostServices = new ArrayList<>();
    private Server server;
    private ServerConnector http;
    private ServerConnector https;
    private SelfSignedCertificate certificate;
    private AnnotationConfigApplicationContext context;
    private PluginDescriptor descriptor;
    private SamlIdpStandin idp;

    private StandinHost(Settings settings) throws Exception {
        this.settings = settings;
        this.pluginLoader = pluginLoader(settings);
        try (InputStream seed = settings.seed == null ? StandinHost.class.getResourceAsStream("/standin/seed.txt")
                : Files.newInputStream(settings.seed)) {
            this.crowd = InMemoryCrowd.load(seed);
        }
        this.users = new HostUsers(crowd);
        this.mail = new ListMailService(settings.mailConfigured);
        this.pluginSettings = new FilePluginSettings(settings.home.resolve("plugin-settings.properties"));
        this.properties = new HostProperties(settings, web, settings.baseUrl);
    }

    /** Starts the host with the plug-in and returns once both are up. */
    public static StandinHost start(Settings settings) throws Exception {
        StandinHost host = new StandinHost(settings);
        try {
            host.run();
        } catch (Exception | Error e) {
            host.stop();
            throw e;
        }
        return host;
    }

    public static void main(String[] args) throws Exception {
        StandinHost host = start(Settings.fromSystemProperties());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.stop();
            System.out.println("Stand-in Bitbucket stopped.");
        }));
        System.out.println("Stand-in Bitbucket is up: " + host.baseUrl() + " and " + host.httpsBaseUrl());
        System.out.println("HTTPS certificate SHA-1 fingerprint: " + host.httpsFingerprint());
        System.out.println("Home directory: " + host.settings.home.toAbsolutePath() + ". Press Ctrl-C to stop.");
        host.server.join();
    }

    /**
     * The plug-in's loader: the JVM's system class loader when that is a PluginClassLoader (tests),
     * else a new one over the plug-in's classes and the jars its classpath file lists.
     */
    private static ClassLoader pluginLoader(Settings settings) throws Exception {
        if (ClassLoader.getSystemClassLoader() instanceof PluginClassLoader) {
            return ClassLoader.getSystemClassLoader();
        }
        List<URL> urls = new ArrayList<>(List.of(settings.pluginClasses.toUri().toURL()));
        if (Files.exists(settings.pluginClasspath)) {
            for (String entry : Files.readString(settings.pluginClasspath).trim().split(java.io.File.pathSeparator)) {
                if (!entry.isBlank()) {
                    urls.add(Paths.get(entry).toUri().toURL());
                }
            }
        }
        return new PluginClassLoader(urls.toArray(new URL[0]), StandinHost.class.getClassLoader());
    }

    private void run() throws Exception {
        Files.createDirectories(settings.home);
        server = new Server();
        http = new ServerConnector(server);
        http.setHost("localhost");
        http.setPort(settings.httpPort);
        http.open();
        certificate = SelfSignedCertificate.make(settings.home.resolve("https-keystore.p12"));
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(certificate.keyStore.toString());
        ssl.setKeyStorePassword(certificate.password);
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration httpsConfig = new HttpConfiguration();
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        secure.setSniHostCheck(false);
        httpsConfig.addCustomizer(secure);
        https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConfig));
        https.setHost("localhost");
        https.setPort(settings.httpsPort);
        https.open();
        server.addConnector(http);
        server.addConnector(https);
        if (properties.getBaseUrl(null) == null) {
            properties.setBaseUrl(baseUrl());
        }

        try (InputStream in = pluginLoader.getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("The plug-in has no atlassian-plugin.xml; build it first (mvn -B verify)");
            }
            descriptor = PluginDescriptor.read(in);
        }
        CrowdControl crowdControl = new CrowdControl(crowd);
        hostServices.addAll(List.of(crowd, users, web, mail, pluginSettings, properties, new HeldServices(descriptor), new NoLicenseManager(), crowdControl, scheduler,
                new VelocityTemplateRenderer(pluginLoader), new MemoryCacheManager()));
        ComponentLocator.setComponentLocator(new ComponentLocator() {
            @Override
            protected <T> T getComponentInternal(Class<T> type) {
                return hostServices.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
            }
        });

        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(pluginLoader);
        try {
            context = new AnnotationConfigApplicationContext();
            context.setClassLoader(pluginLoader);
            for (Object service : hostServices) {
                context.getBeanFactory().registerSingleton("host." + service.getClass().getSimpleName(), service);
            }
            context.scan("org.obredor.atlaskerb");
            context.refresh();
            web.loadWebResources(descriptor, className -> create(className));
        } finally {
            thread.setContextClassLoader(previous);
        }

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.setClassLoader(pluginLoader);
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        handler.addFilter(new FilterHolder(new HostFilters.ContextFilter(web)), "/*", EnumSet.allOf(DispatcherType.class));
        for (PluginDescriptor.Module module : descriptor.filters) {
            FilterHolder holder = new FilterHolder((Filter) create(module.className));
            holder.setName(module.key);
            holder.setInitParameters(module.initParams);
            EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
            module.dispatchers.forEach(d -> dispatchers.add(DispatcherType.valueOf(d)));
            for (String pattern : module.urlPatterns) {
                handler.addFilter(holder, pattern, dispatchers.isEmpty() ? request : dispatchers);
            }
        }
        handler.addFilter(new FilterHolder(new HostFilters.LoginFilter(users)), "/*", request);
        for (PluginDescriptor.Module module : descriptor.servlets) {
            ServletHolder holder = new ServletHolder(module.key, (Servlet) create(module.className));
            holder.setInitParameters(module.initParams);
            for (String pattern : module.urlPatterns) {
                handler.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        idp = new SamlIdpStandin(settings.home.resolve("standin-idp.p12"), this::baseUrl, crowd);
        handler.addServlet(new ServletHolder("standin-idp", idp), SamlIdpStandin.PATH + "/*");
        ServletHolder pages = new ServletHolder("host-pages", new HostPages(users, crowd, web, pluginLoader));
        HostPages.PATHS.forEach(path -> handler.addServlet(pages, path));
        server.setHandler(handler);
        server.setStopAtShutdown(false);
        server.start();

        for (LifecycleAware bean : context.getBeansOfType(LifecycleAware.class).values()) {
            bean.onStart();
        }
        log.info("Plug-in {} is up at {}", descriptor.key, baseUrl());
    }

    /** A new instance of a plug-in class, its constructor arguments injected by the plug-in's Spring context. */
    private Object create(String className) {
        try {
            return context.getAutowireCapableBeanFactory().createBean(pluginLoader.loadClass(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The descriptor names a missing class " + className, e);
        }
    }

    /** Stops the server and closes the plug-in's context; safe to call more than once. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            log.warn("Problem stopping the server", e);
        }
        if (context != null && context.isActive()) {
            context.close();
        }
        scheduler.shutdown();
    }

    /** For example http://localhost:7990, without a trailing slash. */
    public String baseUrl() {
        return "http://localhost:" + http.getLocalPort();
    }

    public String httpsBaseUrl() {
        return "https://localhost:" + https.getLocalPort();
    }

    /** The HTTPS certificate's SHA-1 fingerprint, upper-case hex pairs joined by colons. */
    public String httpsFingerprint() {
        return certificate.sha1Fingerprint;
    }

    /** The HTTPS key store (PKCS12), for clients that want to trust the certificate. */
    public SelfSignedCertificate certificate() {
        return certificate;
    }

    /** A bean of the plug-in's Spring context (plug-in components and the host's services). */
    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public ClassLoader pluginClassLoader() {
        return pluginLoader;
    }

    public PluginDescriptor descriptor() {
        return descriptor;
    }

    public InMemoryCrowd crowd() {
        return crowd;
    }

    public HostUsers users() {
        return users;
    }

    public ListMailService mail() {
        return mail;
    }

    public FilePluginSettings pluginSettings() {
        return pluginSettings;
    }

    public HostProperties properties() {
        return properties;
    }

    public StandinSchedulerService scheduler() {
        return scheduler;
    }

    public HostWeb web() {
        return web;
    }

    /** The SAML IdP stand-in served under /standin-idp. */
    public SamlIdpStandin idp() {
        return idp;
    }

    /**
     * The host's settings. fromSystemProperties reads, with these defaults:
     * standin.home (target/standin-home), standin.http.port (7990), standin.https.port (8443;
     * 0 for either picks a free port), standin.baseUrl (the HTTP URL), standin.version (8.19.0),
     * standin.mail.configured (true), standin.readOnly (false), standin.jdbcUrl
     * (jdbc:h2:HOME/data/db), standin.nodeId (a random id), standin.seed (the seed file in stubs),
     * standin.plugin.classes (atlaskerb/target/classes) and standin.plugin.classpath
     * (atlaskerb/target/plugin-classpath.txt, the plug-in's library jars).
     */
    public static final class Settings {
        public Path home;
        public int httpPort;
        public int httpsPort;
        public String baseUrl;
        public String version;
        public boolean mailConfigured;
        public boolean readOnly;
        public String jdbcUrl;
        public String nodeId;
        public Path seed;
        public Path pluginClasses;
        public Path pluginClasspath;

        public static Settings fromSystemProperties() {
            Settings s = new Settings();
            s.home = Paths.get(System.getProperty("standin.home", "target/standin-home"));
            s.httpPort = Integer.getInteger("standin.http.port", 7990);
            s.httpsPort = Integer.getInteger("standin.https.port", 8443);
            s.baseUrl = System.getProperty("standin.baseUrl");
            s.version = System.getProperty("standin.version", "8.19.0");
            s.mailConfigured = Boolean.parseBoolean(System.getProperty("standin.mail.configured", "true"));
            s.readOnly = Boolean.getBoolean("standin.readOnly");
            s.jdbcUrl = System.getProperty("standin.jdbcUrl");
            s.nodeId = System.getProperty("standin.nodeId", UUID.randomUUID().toString());
            s.seed = System.getProperty("standin.seed") == null ? null : Paths.get(System.getProperty("standin.seed"));
            s.pluginClasses = Paths.get(System.getProperty("standin.plugin.classes", "atlaskerb/target/classes"));
            s.pluginClasspath = Paths.get(System.getProperty("standin.plugin.classpath", "atlaskerb/target/plugin-classpath.txt"));
            return s;
        }

        public Settings home(Path home) {
            this.home = home;
            return this;
        }

        public Settings ports(int httpPort, int httpsPort) {
            this.httpPort = httpPort;
            this.httpsPort = httpsPort;
            return this;
        }
    }
}
