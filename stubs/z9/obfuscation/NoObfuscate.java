// Stand-in for the host (z9 access-control server): marks a class that must not be obfuscated.
package z9.obfuscation;

public @interface NoObfuscate {
    NoObfuscateReason reason();
}
