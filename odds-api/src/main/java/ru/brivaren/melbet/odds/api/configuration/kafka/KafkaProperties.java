/*
 * Binds the "kafka" configuration prefix into a tree of settings: partition and replication
 * counts, the client connection identity in Props, and three topic bindings in Bindings. Spring
 * Boot fills it through the setters, and @Validated makes startup fail when a constraint is
 * broken. The @Valid marks on the nested fields carry validation down into Props, Bindings and
 * each TopicProperties. TopicsConfiguration reads the counts and store topics to create topics,
 * and TopologyConfiguration reads the connection values and every binding to build the streams.
 */
package ru.brivaren.melbet.odds.api.configuration.kafka;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties("kafka")
public class KafkaProperties {

    @Min(1)
    private int numPartitions;
    /**
     * Kept as a short because Kafka's NewTopic constructor takes the replication factor as a short
     * and receives this value directly.
     */
    @Min(1)
    private short replicationFactor;
    @Valid
    @NotNull
    private Props props;
    @Valid
    @NotNull
    private Bindings bindings;

    public int getNumPartitions() {
        return numPartitions;
    }

    public short getReplicationFactor() {
        return replicationFactor;
    }

    public Props getProps() {
        return props;
    }

    public Bindings getBindings() {
        return bindings;
    }

    public void setNumPartitions(int numPartitions) {
        this.numPartitions = numPartitions;
    }

    public void setReplicationFactor(short replicationFactor) {
        this.replicationFactor = replicationFactor;
    }

    public void setProps(Props props) {
        this.props = props;
    }

    public void setBindings(Bindings bindings) {
        this.bindings = bindings;
    }

    /**
     * The connection identity shared by the admin client (bootstrapServers) and the Streams
     * configuration (all three values).
     */
    @Validated
    public static class Props {
        @NotBlank
        private String bootstrapServers;
        @NotBlank
        private String clientId;
        @NotBlank
        private String applicationId;

        public String getBootstrapServers() {
            return bootstrapServers;
        }

        public String getClientId() {
            return clientId;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public void setBootstrapServers(String bootstrapServers) {
            this.bootstrapServers = bootstrapServers;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }
    }

    /**
     * One stream's settings: topic is the incoming stream, storeTopic is the compacted topic read
     * into a global table, and globalStore names that table's local store.
     */
    @Validated
    public static class TopicProperties {
        @NotBlank
        private String topic;
        @NotBlank
        private String storeTopic;
        @NotBlank
        private String globalStore;

        public String getTopic() {
            return topic;
        }

        public String getStoreTopic() {
            return storeTopic;
        }

        public String getGlobalStore() {
            return globalStore;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public void setStoreTopic(String storeTopic) {
            this.storeTopic = storeTopic;
        }

        public void setGlobalStore(String globalStore) {
            this.globalStore = globalStore;
        }
    }

    @Validated
    public static class Bindings {
        @Valid
        @NotNull
        private TopicProperties eventState;
        @Valid
        @NotNull
        private TopicProperties eventScore;
        @Valid
        @NotNull
        private TopicProperties outcomeOdds;

        public TopicProperties getEventState() {
            return eventState;
        }

        public TopicProperties getEventScore() {
            return eventScore;
        }

        public TopicProperties getOutcomeOdds() {
            return outcomeOdds;
        }

        public void setEventState(TopicProperties eventState) {
            this.eventState = eventState;
        }

        public void setEventScore(TopicProperties eventScore) {
            this.eventScore = eventScore;
        }

        public void setOutcomeOdds(TopicProperties outcomeOdds) {
            this.outcomeOdds = outcomeOdds;
        }
    }
}
