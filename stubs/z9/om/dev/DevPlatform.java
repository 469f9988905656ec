// Stand-in for the host (z9 access-control server): device platform.
package z9.om.dev;

public enum DevPlatform { KORELOCK }
