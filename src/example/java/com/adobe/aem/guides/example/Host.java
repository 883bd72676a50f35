/*
 * The host, AEM's part, for the example and the tests: Jackrabbit Oak in memory with the cloud blob store
 * stand-in, the Sling resource resolver from sling-mock over it, the bundle's components created with their
 * references injected by type and activated with the settings, the Sling job engine and workflow engine
 * stand-ins, the cloud service stand-in on loopback, and the example content.
 */
package com.adobe.aem.guides.example;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.controller.FileSaveController;
import com.adobe.aem.guides.controller.PublishStatusController;
import com.adobe.aem.guides.eventing.EventProviderService;
import com.adobe.aem.guides.eventing.EventRegistrationService;
import com.adobe.aem.guides.eventing.ImsConfigurator;
import com.adobe.aem.guides.eventing.ImsTokenService;
import com.adobe.aem.guides.job.GatherDependenciesStep;
import com.adobe.aem.guides.job.NodeJsDependenciesStep;
import com.adobe.aem.guides.job.PublishingJob;
import com.adobe.aem.guides.job.TriggerPublishingStep;
import com.adobe.aem.guides.services.ContentPackagingService;
import com.adobe.aem.guides.services.ContentZipService;
import com.adobe.aem.guides.services.DirectBinaryUploadService;
import com.adobe.aem.guides.services.DirectDownloadLinkService;
import com.adobe.aem.guides.services.FileSaveService;
import com.adobe.aem.guides.services.IoRequestService;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.aem.guides.utils.HttpUtils;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.aem.guides.utils.WorkflowUtils;
import com.adobe.aem.guides.workflow.steps.CloudPublishTriggerStep;
import com.adobe.aem.guides.workflow.steps.CloudPublishWorkflow;
import com.adobe.aem.guides.workflow.steps.GenerateAemSiteStep;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.publishworkflow.PubWfUtils;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.day.cq.workflow.WorkflowService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.services.MockMimeTypeService;

import standin.CloudServiceStandIn;
import standin.SlingJobEngine;

/**
 * Construction does all the wiring in a fixed order: settings, component instances, reference
 * injection, activation, job registration, then content. Afterwards a caller only needs get, login
 * and newOutputHistory.
 */
public class Host implements AutoCloseable {
    public static final String MAP = "/content/dam/guides/sample/sample.ditamap";
    public static final String OUTPUT_NAME = "pdfoutput";
    /**
     * The node of the named PDF output under the map's metadata, which loadContent fills in, is
     * /content/dam/guides/sample/sample.ditamap/jcr:content/metadata/namedoutputs/pdfoutput.
     */
    public static final String PRESET = MAP + "/jcr:content/metadata/namedoutputs/" + OUTPUT_NAME;

    static {
        // This runs once when the class loads, before any host starts. A sling.home already given
        // on the command line is kept; otherwise it points at target/sling-home under the working
        // directory.
        if (System.getProperty("sling.home") == null) {
            System.setProperty("sling.home", Paths.get("target", "sling-home").toAbsolutePath().toString());
        }
    }

    /** The bundle's components and the services they reference, as the OSGi container holds them. */
    private static final List<Class<?>> COMPONENTS = List.of(HttpUtils.class, WorkflowUtils.class, JsonUtils.class,
            ImsConfigurator.class, ImsTokenService.class, EventProviderService.class, EventRegistrationService.class,
            DirectDownloadLinkService.class, DirectBinaryUploadService.class, IoRequestService.class,
            ContentZipService.class, ContentPackagingService.class, PublishStatusService.class, FileSaveService.class,
            GatherDependenciesStep.class, NodeJsDependenciesStep.class, TriggerPublishingStep.class,
            com.adobe.aem.guides.job.StatusCheckerStep.class, com.adobe.aem.guides.job.PostGenerationStep.class,
            PublishingJob.class, CloudPublishWorkflow.class, PublishStatusController.class, FileSaveController.class,
            CloudPublishTriggerStep.class, com.adobe.aem.guides.workflow.steps.StatusCheckerStep.class,
            com.adobe.aem.guides.workflow.steps.PostGenerationStep.class, GenerateAemSiteStep.class,
            ClosableResourceFactory.class, PubWfUtils.class, OutputJobManager.class, PublishWorkflowConfiguration.class,
            PublishUtils.class, Schema2JsonUtil.class, WorkflowService.class);

    /**
     * Field initializers run before the constructor body, so the server is already listening and
     * its base URL is known when the settings are read.
     */
    public final CloudServiceStandIn cloudService = new CloudServiceStandIn();
    public final SlingJobEngine jobEngine = new SlingJobEngine();
    /**
     * The same map object is handed to every activate method that takes a Map. Keys put in later
     * reach only components that read the map again, while components such as ImsConfigurator copy
     * their values during activation.
     */
    public final Map<String, Object> settings = new HashMap<>();
    private final ResourceResolverFactory resolverFactory;
    /**
     * List order is the lookup order, since get and injectReferences both take the first instance
     * that fits a type.
     */
    private final List<Object> components = new ArrayList<>();

    /** Starts the host with the example's settings, each override replacing a setting. */
    public Host(Map<String, Object> overrides) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Host.class.getResourceAsStream("/settings.properties")) {
            properties.load(in);
        }
        properties.forEach((name, value) -> settings.put((String) name,
                ((String) value).replace("${serviceUrl}", cloudService.getBaseUrl())));
        // Overrides are applied last, so they win over the file's values and are not searched for
        // ${serviceUrl}.
        settings.putAll(overrides);

        // This is an Oak repository in memory, and MockOsgi supplies the factory's own bundle
        // context.
        resolverFactory = MockSling.newResourceResolverFactory(ResourceResolverType.JCR_OAK, MockOsgi.newBundleContext());
        components.add(resolverFactory);
        // These infrastructure objects go in before the bundle's components, so they come first
        // whenever a field type matches both.
        components.add(jobEngine.getJobManager());
        components.add(MoreExecutors.newDirectExecutorService());
        components.add(new MockMimeTypeService());
        // Each class needs a no-argument constructor, and its reference fields stay null until
        // injection.
        for (Class<?> type : COMPONENTS) {
            components.add(type.getDeclaredConstructor().newInstance());
        }
        // Injection finishes for every component before any activation, so an activate method can
        // already use its references.
        for (Object component : components) {
            injectReferences(component);
        }
        for (Object component : components) {
            activate(component);
        }
        // This is registered after activation, so a job on this topic is handed to a PublishingJob
        // that has its references and settings.
        jobEngine.register(Constants.CLOUD_PUBLISH_TOPIC, get(PublishingJob.class));
        // Content comes last because it needs the resolver factory and the mime type service from
        // the list.
        loadContent();
    }

    /**
     * Matching uses isInstance, so asking for an interface or superclass returns the first
     * component that implements it. A type with no match throws IllegalArgumentException.
     */
    public <T> T get(Class<T> type) {
        return components.stream().filter(type::isInstance).map(type::cast).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No component " + type.getName()));
    }

    @SuppressWarnings("deprecation")
    public ResourceResolver login() throws Exception {
        // This returns an administrative resolver over the whole repository. The caller owns it
        // and must close it, as the try blocks in this class do.
        return resolverFactory.getAdministrativeResourceResolver(null);
    }

    /** Sets each empty field whose type a component has, as the container injects references. */
    private void injectReferences(Object component) throws IllegalAccessException {
        // The walk covers the class and its superclasses while their names start with com.adobe.,
        // stopping at the first class outside that package. So the first four list entries, none
        // of which is in com.adobe, receive nothing.
        for (Class<?> type = component.getClass(); type.getName().startsWith("com.adobe."); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static and primitive fields are never references.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                for (Object reference : components) {
                    // A field is filled only while it is still null, so the first fitting
                    // component in list order wins. A field set by an initializer is left as it
                    // is, and a component is never given itself.
                    if (field.get(component) == null && field.getType().isInstance(reference) && reference != component) {
                        field.set(component, reference);
                    }
                }
            }
        }
    }

    /** Calls the component's activate method (with the settings where it takes them). */
    private void activate(Object component) throws Exception {
        // Only methods declared on the class itself are seen, not inherited ones. A method named
        // activate or setup is called with no arguments, or with the settings map when its first
        // parameter is exactly Map; with any other parameters it is skipped.
        for (Method method : component.getClass().getDeclaredMethods()) {
            if (method.getName().equals("activate") || method.getName().equals("setup")) {
                method.setAccessible(true);
                if (method.getParameterCount() == 0) {
                    method.invoke(component);
                } else if (method.getParameterTypes()[0] == Map.class) {
                    method.invoke(component, settings);
                }
            }
        }
    }

    /** Loads the files of the content folder as assets, then the preset of the map and the temp folder. */
    private void loadContent() throws Exception {
        // The /content resource must be a folder on the file system. A file at
        // content/dam/guides/sample/sample.ditamap inside it becomes the asset
        // /content/dam/guides/sample/sample.ditamap, which is MAP.
        Path root = Paths.get(Host.class.getResource("/content").toURI());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ResourceResolver resolver = login()) {
            Session session = resolver.adaptTo(Session.class);
            session.getWorkspace().getNamespaceRegistry().registerNamespace("dc", "http://purl.org/dc/elements/1.1/");
            AssetManagerFacade assets = new AssetManagerFacade(resolver);
            MockMimeTypeService mimeTypes = get(MockMimeTypeService.class);
            for (Path file : files) {
                String mimeType = mimeTypes.getMimeType(file.getFileName().toString());
                try (InputStream in = Files.newInputStream(file)) {
                    // Backslashes are turned into slashes so that Windows paths still give
                    // repository paths. A file name the mime service does not know is stored as
                    // application/xml.
                    assets.createAsset("/" + root.relativize(file).toString().replace('\\', '/'), in,
                            mimeType != null ? mimeType : "application/xml", false);
                }
            }
            // This fails with PathNotFoundException unless the content folder holds the map at
            // MAP.
            session.getNode(MAP).setProperty("fmditaTitle", "Sample Guide");
            // getOrCreateByPath also creates any missing nodes on the way to the preset, as
            // nt:unstructured.
            Node preset = JcrUtils.getOrCreateByPath(PRESET, "nt:unstructured", session);
            preset.setProperty("outputType", "PDF");
            preset.setProperty("outputTitle", "Sample Guide PDF");
            // ${map_filename} is stored as plain text; this host does not replace it.
            preset.setProperty("targetPath", "/content/dam/guides/output/${map_filename}");
            preset.setProperty("fileName", "${map_filename}-guide");
            preset.setProperty("ditaOtCmdArgs", "-Dargs.rellinks=all");
            preset.setProperty("ditaValPathList", new String[] {"/content/dam/guides/sample/filters/print.ditaval"});
            preset.setProperty("performPostPublish", true);
            preset.setProperty("postPublishWorkflow", "/var/workflow/models/guides-post-publish");
            JcrUtils.getOrCreateByPath(Constants.PUBLISHING_TEMP_STORAGE_PARENT, "nt:unstructured", session);
            // There is a single save at the end, so if any step above throws, none of this content
            // is persisted.
            session.save();
        }
    }

    /** A new output history node of the map; its name is the execution id. */
    public String newOutputHistory(String executionId) throws Exception {
        try (ResourceResolver resolver = login()) {
            Session session = resolver.adaptTo(Session.class);
            // The execution id becomes the node name, so id e1 gives MAP +
            // /jcr:content/outputhistory/e1. An existing node of that name is reused with its two
            // properties overwritten, and the node's path is returned.
            Node history = JcrUtils.getOrCreateByPath(MAP + "/jcr:content/outputhistory/" + executionId,
                    "nt:unstructured", session);
            history.setProperty("outputName", OUTPUT_NAME);
            history.setProperty("initiator", "admin");
            session.save();
            return history.getPath();
        }
    }

    @Override
    public void close() {
        // Only the loopback server is stopped; the repository and the resolver factory are left as
        // they are.
        cloudService.close();
    }
}
