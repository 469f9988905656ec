// Stand-in for the host (z9 access-control server): credential lifecycles.
package z9.om.cred;

public enum CredLifecycle { COMMAND, COMMAND_CODE }
