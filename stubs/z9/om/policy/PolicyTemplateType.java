// Stand-in for the host (z9 access-control server): policy template types.
package z9.om.policy;

public enum PolicyTemplateType { SCHEDULED_DOOR_MODE }
