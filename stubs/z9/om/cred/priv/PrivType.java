// Stand-in for the host (z9 access-control server): privilege types.
package z9.om.cred.priv;

public enum PrivType { DOOR }
