// Stand-in for the host (z9 access-control server): a domain object to skip.
package z9.drivers;

public class SkipDomainObjectException extends UnconvertableDomainObjectException {
    public SkipDomainObjectException(String message) {
        super(message);
    }
}
