/*
 * Stand-in for the Sling job engine: JobManager.createJob(topic).properties(...).add() creates the job and
 * runs the JobExecutor registered for its topic at once, on the calling thread, and keeps the result
 * of the last run.
 * The Sling interfaces are answered by proxies; what the publishing code does not use is unsupported.
 */
package standin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobBuilder;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;

public class SlingJobEngine {
    private static final Object UNSUPPORTED = new Object();

    private final Map<String, JobExecutor> executors = new HashMap<>();
    private String lastResult;

    public void register(String topic, JobExecutor executor) {
        executors.put(topic, executor);
    }

    /** The result of the job run last: succeeded, failed or cancelled. */
    public String getLastResult() {
        return lastResult;
    }

    public JobManager getJobManager() {
        return proxy(JobManager.class, (method, args) -> "createJob".equals(method) ? builder((String) args[0]) : UNSUPPORTED);
    }

    @SuppressWarnings("unchecked")
    private JobBuilder builder(String topic) {
        Map<String, Object> properties = new HashMap<>();
        JobBuilder[] builder = new JobBuilder[1];
        builder[0] = proxy(JobBuilder.class, (method, args) -> {
            switch (method) {
                case "properties":
                    properties.putAll((Map<String, Object>) args[0]);
                    return builder[0];
                case "add":
                    return run(topic, properties);
                default:
                    return UNSUPPORTED;
            }
        });
        return builder[0];
    }

    private Job run(String topic, Map<String, Object> properties) {
        String id = topic + "/" + UUID.randomUUID();
        Job job = proxy(Job.class, (method, args) -> {
            switch (method) {
                case "getId":
                    return id;
                case "getTopic":
                    return topic;
                case "getProperty":
                    // getProperty(name, type) also lands here and returns the raw stored value,
                    // without the type conversion that Sling's Job performs.
                    return properties.get((String) args[0]);
                default:
                    return UNSUPPORTED;
            }
        });
        // The job runs just once here, with no retry after a failure, and a topic without a
        // registered executor fails. Sling would retry a failed job and keep an unconsumed one
        // queued.
        JobExecutionResult result = executors.get(topic).process(job, context());
        lastResult = result.succeeded() ? "succeeded" : result.cancelled() ? "cancelled" : "failed";
        return job;
    }

    private static JobExecutionContext context() {
        JobExecutionContext.ResultBuilder resultBuilder = proxy(JobExecutionContext.ResultBuilder.class,
                (method, args) -> proxy(JobExecutionResult.class, (asked, none) -> asked.equals(method)));
        return proxy(JobExecutionContext.class, (method, args) -> "result".equals(method) ? resultBuilder : UNSUPPORTED);
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object value = answer.answer(method.getName(), args);
            if (value == UNSUPPORTED) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
            return value;
        });
    }
}
