// Stand-in for the host (z9 access-control server): e-mail address types.
package z9.om.credholder;

public enum CredHolderEmailType { HOME }
