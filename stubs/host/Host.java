// Part of the host stand-in (see README): Confluence, which loads this plugin, is not served by any registry.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the host's part for the plugin and no more: opens the H2 database with Confluence's user
 * tables (and a sample directory when they are empty), reads the plugin descriptor, migrates its
 * ActiveObjects entities, builds its components with Spring beside the stand-ins, serves its REST
 * packages and servlets through Jetty, and calls its servlet-context listener. Every request signs
 * in by Basic auth; POST /login records a sign-in and publishes a LoginEvent.
 *
 * Settings (system properties): host.port (8090), host.db (jdbc:h2:./target/host/confluence),
 * host.mail.dir (target/mail), host.license.tier (100), host.use.groups (confluence-users).
 */
public final class Host {
    private final Server server;
    private final AnnotationConfigApplicationContext context;

    private Host(Server server, AnnotationConfigApplicationContext context) {
        this.server = server;
        this.context = context;
    }

    public static void main(String[] args) throws Exception {
        Host host = start();
        System.out.println("Host serving on http://localhost:" + host.port());
        host.server.join();
    }

    public static Host start() throws Exception {
        String url = System.getProperty("host.db", "jdbc:h2:./target/host/confluence");
        JdbcConnectionPool dataSource = JdbcConnectionPool.create(url, "sa", "");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'classpath:/host/confluence-schema.sql'");
            try (ResultSet users = statement.executeQuery("SELECT COUNT(*) FROM cwd_user")) {
                users.next();
                if (users.getInt(1) == 0) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/host/sample-directory.sql'");
                }
            }
        }

        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getResourceAsStream("/atlassian-plugin.xml"));
        // The ActiveObjects table prefix is a fixed value in this stub, and only tables that start
        // with it are in the schema, whereas Atlassian's ActiveObjects works out the prefix from
        // the plugin it serves.
        String tablePrefix = "AO_6C7A1E_";
        EntityManager entityManager = EntityManagerBuilder.url(url).username("sa").password("").auto()
                .schemaConfiguration((table, caseSensitive) -> table.toUpperCase().startsWith(tablePrefix))
                .tableNameConverter(new AtlassianTableNameConverter(name -> tablePrefix + name))
                .fieldNameConverter(new AtlassianFieldNameConverter()).build();
        entityManager.migrate(entities(descriptor));

        Directory directory = new Directory(dataSource, Arrays.asList(System.getProperty("host.use.groups", "confluence-users").split(",")));
        EventPublisher eventPublisher = new EventPublisher();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        for (Object standIn : Arrays.asList(new ActiveObjects(entityManager), new UserAccessor(directory), new GroupManager(directory),
                new CrowdService(directory), new LoginManager(directory), new PermissionManager(directory), new UserManager(directory),
                new LicenseService(Integer.getInteger("host.license.tier", 100)), new LocaleManager(), new BandanaManager(),
                new SchedulerService(), new SettingsManager(), new UserChecker(), new TransactionTemplate(),
                new TransactionalExecutorFactory(dataSource), new I18nResolver(attribute(descriptor, "resource", "location")),
                new MultiQueueTaskManager(), new TimeZoneManager(), eventPublisher, new TemplateRenderer(), new WebSudoManager(),
                new PluginLicenseManager(), directory)) {
            context.getBeanFactory().registerSingleton(standIn.getClass().getName(), standIn);
        }
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.scan(attribute(descriptor, "atlassian-plugin", "key"));
        context.refresh();
        ComponentLocator.setLookup(context::getBean);

        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new SignIn(directory)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : elements(descriptor, "rest")) {
            handler.addServlet(new ServletHolder(new ServletContainer(restConfig(context, text(rest, "package")))),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element servlet : elements(descriptor, "servlet")) {
            handler.addServlet(new ServletHolder((Servlet) context.getBean(Class.forName(servlet.getAttribute("class")))),
                    "/plugins/servlet" + text(servlet, "url-pattern"));
        }
        // Confluence publishes LoginEvent from its own login flow; here only a signed-in POST to
        // /login records a sign-in and publishes the event, so a plain request with Basic
        // credentials never does.
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                if (user == null) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                directory.recordLogin(user.getName());
                eventPublisher.publish(new LoginEvent(user.getName(), "host"));
                response.getWriter().write("ok");
            }
        }), "/login");
        for (Element listener : elements(descriptor, "servlet-context-listener")) {
            ((ServletContextListener) context.getBean(Class.forName(listener.getAttribute("class"))))
                    .contextInitialized(new ServletContextEvent(handler.getServletContext()));
        }

        Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("host.port", 8090)));
        server.setHandler(handler);
        server.start();
        return new Host(server, context);
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public <T> T component(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * Unlike a servlet container, which calls contextDestroyed on its context listeners when the
     * context shuts down, this stub never does, so the plugin's servlet-context listeners only
     * ever see contextInitialized.
     */
    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    /** The REST resources of one package, as JSON, where only @AnonymousAllowed methods serve anonymous calls. */
    private static ResourceConfig restConfig(AnnotationConfigApplicationContext context, String restPackage) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        for (Object resource : context.getBeansWithAnnotation(Path.class).values()) {
            if (resource.getClass().getPackage().getName().equals(restPackage)) {
                config.getSingletons().add(resource);
            }
        }
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        ResourceFilterFactory signedInOnly = method -> method.isAnnotationPresent(AnonymousAllowed.class) ? null
                : Collections.singletonList(new ResourceFilter() {
                    public ContainerRequestFilter getRequestFilter() {
                        return request -> {
                            if (AuthenticatedUserThreadLocal.get() == null) {
                                throw new WebApplicationException(HttpServletResponse.SC_UNAUTHORIZED);
                            }
                            return request;
                        };
                    }

                    public ContainerResponseFilter getResponseFilter() {
                        return null;
                    }
                });
        config.getResourceFilterFactories().add(signedInOnly);
        return config;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>>[] entities(Document descriptor) throws ClassNotFoundException {
        List<Class<?>> entities = new ArrayList<>();
        for (Element ao : elements(descriptor, "ao")) {
            for (Element entity : elements(ao, "entity")) {
                entities.add(Class.forName(entity.getTextContent().trim()));
            }
        }
        return entities.toArray(new Class[0]);
    }

    private static List<Element> elements(Object parent, String tag) {
        NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag) : ((Element) parent).getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        return elements(parent, tag).get(0).getTextContent().trim();
    }

    private static String attribute(Document descriptor, String tag, String name) {
        return elements(descriptor, tag).get(0).getAttribute(name);
    }

    /** Names the request's user from its Basic credentials; wrong credentials get 401. */
    private static final class SignIn implements Filter {
        private final Directory directory;

        SignIn(Directory directory) {
            this.directory = directory;
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, javax.servlet.ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            // Only Basic credentials sign a request in here; Confluence also keeps a session after
            // a sign-in, which this stub does not, so each call must send the header again or it
            // runs anonymously.
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                if (credentials.length < 2 || !directory.checkPassword(credentials[0], credentials[1])) {
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                AuthenticatedUserThreadLocal.set(directory.user(credentials[0]));
            }
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.reset();
            }
        }

        public void init(FilterConfig filterConfig) {
        }

        public void destroy() {
        }
    }
}
