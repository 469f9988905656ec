// Stand-in for the host (z9 access-control server): a domain object that cannot be converted.
package z9.drivers;

public class UnconvertableDomainObjectException extends RuntimeException {
    public UnconvertableDomainObjectException(String message) {
        super(message);
    }
}
