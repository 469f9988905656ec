// Stand-in for the host (z9 access-control server): credential technologies.
package z9.om.cred;

public enum CredTechnology { KORELOCK }
