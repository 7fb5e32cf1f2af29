// Stand-in for Tika's Metadata: no served Tika has the ExternalParser.c that the plug-in calls.
package org.apache.tika.metadata;

/**
 * Empty, unlike Tika's Metadata, which holds named values.
 */
public class Metadata {
}
