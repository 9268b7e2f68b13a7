/*
 * Wraps the Pub/Sub topic and subscription admin clients for one project, so callers can look up
 * topics and subscriptions by short name and stop both clients together. The constructor builds
 * both clients at once, applying the optional credentials and, when PUBSUB_EMULATOR_HOST is set, a
 * plaintext emulator channel. The spooler also reuses emulatorChannel for its publisher and
 * subscriber. Lookups turn NOT_FOUND into null and rethrow other API errors, and shutdown should
 * be the last call, since nothing here builds the clients again.
 */
package com.dorralin.mlops.spooler.pubsub;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.StatusCode;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.pubsub.v1.GetSubscriptionRequest;
import com.google.pubsub.v1.GetTopicRequest;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.SubscriptionName;
import com.google.pubsub.v1.Topic;
import com.google.pubsub.v1.TopicName;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubSubHelper {

    private static final Logger logger = LoggerFactory.getLogger(PubSubHelper.class);

    private final String projectId;

    private final TopicAdminClient topicAdminClient;
    private final SubscriptionAdminClient subscriptionAdminClient;
    private int defaultAckDeadline = 10;

    /**
     * Seconds each admin client gets to finish in-flight calls after shutdown, before shutdownNow
     * forces it to stop.
     */
    private static final int DEFAULT_TERMINATION_TIMEOUT_SEC = 60;

    /**
     * host:port of a Pub/Sub emulator, taken from PUBSUB_EMULATOR_HOST; null talks to the service.
     */
    static final String EMULATOR_HOST = System.getenv("PUBSUB_EMULATOR_HOST");

    /**
     * A null credentialsProvider leaves both builders on the library's default credential lookup.
     * IOException from creating either client is passed to the caller.
     */
    public PubSubHelper(String projectId, CredentialsProvider credentialsProvider) throws IOException
    {
        this.projectId = projectId;
        TopicAdminSettings.Builder topicAdminSettingsBuilder = TopicAdminSettings.newBuilder();
        SubscriptionAdminSettings.Builder subscriptionAdminBuilder = SubscriptionAdminSettings.newBuilder();
        if (credentialsProvider != null) {
            topicAdminSettingsBuilder.setCredentialsProvider(credentialsProvider);
            subscriptionAdminBuilder.setCredentialsProvider(credentialsProvider);
        }

        // Both admin clients take their channel provider from the same emulator check, so they
        // always point together at either the emulator or the service.
        topicAdminSettingsBuilder.setTransportChannelProvider(emulatorChannel(TopicAdminSettings.defaultGrpcTransportProviderBuilder()).build());
        subscriptionAdminBuilder.setTransportChannelProvider(emulatorChannel(SubscriptionAdminSettings.defaultGrpcTransportProviderBuilder()).build());

        // Make topic creation calls a single attempt only
        topicAdminSettingsBuilder.createTopicSettings().setRetrySettings(
                topicAdminSettingsBuilder.createTopicSettings().getRetrySettings().toBuilder()
                        .setMaxAttempts(1)
                        .build());



        // Only topic creation has its retries changed; every other topic and subscription call
        // keeps the library's default retry settings.
        this.topicAdminClient = TopicAdminClient.create( topicAdminSettingsBuilder.build() );
        this.subscriptionAdminClient = SubscriptionAdminClient.create(subscriptionAdminBuilder.build());
    }

    /**
     * Points a channel at the emulator over plaintext when EMULATOR_HOST is set; else leaves it as given.
     */
    static InstantiatingGrpcChannelProvider.Builder emulatorChannel(InstantiatingGrpcChannelProvider.Builder builder) {
        // When set, the endpoint becomes the emulator's host:port and the channel is built without
        // TLS. When unset, the builder comes back untouched, so the service endpoint and secure
        // transport stay as the library defaults.
        return EMULATOR_HOST == null ? builder
                : builder.setEndpoint(EMULATOR_HOST).setChannelConfigurator(ManagedChannelBuilder::usePlaintext);
    }

    public Topic getTopic(String topicName)
    {
        try {
            // The short name is expanded to the full projects/{project}/topics/{topic} resource
            // path, using the project fixed at construction.
            GetTopicRequest request = GetTopicRequest.newBuilder().setTopic(TopicName.ofProjectTopicName(projectId, topicName).toString()).build();
            return this.topicAdminClient.getTopic(request);
        } catch(ApiException aex) {
            // NOT_FOUND means the topic does not exist, so it becomes null and the caller can
            // report it. Any other API error, such as a permission failure, propagates unchanged.
            if (aex.getStatusCode().getCode() == StatusCode.Code.NOT_FOUND) {
                return null;
            }
            throw aex;
        }
    }

    public Subscription getSubscription(String subscriptionName) {
        try {
            // Same lookup as getTopic, but for projects/{project}/subscriptions/{name}: a missing
            // subscription returns null and other API errors are thrown.
            GetSubscriptionRequest request = GetSubscriptionRequest.newBuilder().setSubscription(SubscriptionName.of(projectId, subscriptionName).toString()).build();
            return this.subscriptionAdminClient.getSubscription(request);
        } catch(ApiException aex) {
            if (aex.getStatusCode().getCode() == StatusCode.Code.NOT_FOUND) {
                return null;
            }
            throw aex;
        }
    }

    public int getDefaultAckDeadline() {
        return defaultAckDeadline;
    }

    public void setDefaultAckDeadline(int defaultAckDeadline) {
        this.defaultAckDeadline = defaultAckDeadline;
    }


    //Shutting down pubsub spooler's admin
    private void shutdownTopicAdmin() {
        try {
            // Waits up to 60 s for a graceful stop. shutdownNow in finally always runs, also after
            // an interrupt, which is logged and the interrupt status restored.
            topicAdminClient.shutdown();
            topicAdminClient.awaitTermination(DEFAULT_TERMINATION_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Failed to shutdown topic admin client");
            Thread.currentThread().interrupt();
        } finally {
            topicAdminClient.shutdownNow();
        }
    }

    /**
     * Same graceful-then-forced stop as the topic client, with its own wait of up to 60 s.
     */
    private void shutdownSubscriptionAdmin() {
        try {
            subscriptionAdminClient.shutdown();
            subscriptionAdminClient.awaitTermination(DEFAULT_TERMINATION_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Failed to shutdown subscription admin client");
            Thread.currentThread().interrupt();
        } finally {
            subscriptionAdminClient.shutdownNow();
        }
    }

    /**
     * The topic client is stopped before the subscription client and each may wait up to 60 s, so
     * the whole call can take up to about 120 s.
     */
    public void shutdown() {
        shutdownTopicAdmin();
        shutdownSubscriptionAdmin();
    }
}
