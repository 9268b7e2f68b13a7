/*
 * Kinds of record channel; fromString matches case-insensitively and maps null or unmatched text
 * to UNKNOWN, while toString gives the lower-case name.
 */
package com.dorralin.mlops.agent.channels;

public enum ChannelType {

	FS_SPOOL,
	TEST,
	SQS_SPOOL,
	RABBITMQ_SPOOL,
	PUBSUB_SPOOL,
	KAFKA_SPOOL,
	UNKNOWN;

	public static ChannelType fromString(String name){
		if (name != null) {
			for (ChannelType format : ChannelType.values()) {
				if (name.equalsIgnoreCase(format.name())) {
					return format;
				}
			}
		}
		return UNKNOWN;
	}

	public String toString() {
		return this.name().toLowerCase();
	}

}
