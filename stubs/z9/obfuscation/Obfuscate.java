// Stand-in for the host (z9 access-control server): marks a class for obfuscation.
package z9.obfuscation;

public @interface Obfuscate {
}
