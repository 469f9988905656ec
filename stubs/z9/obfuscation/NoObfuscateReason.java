// Stand-in for the host (z9 access-control server): reasons not to obfuscate.
package z9.obfuscation;

public enum NoObfuscateReason { REFLECTION }
