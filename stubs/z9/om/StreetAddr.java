// Stand-in for the host (z9 access-control server): a street address, embedded in a Site.
package z9.om;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.persistence.Embeddable;

@Embeddable
public class StreetAddr {
    public String street;
    public String city;
    public String state;
    public String postalCode;
    public String country;

    public String toOneLineString() {
        String s = Stream.of(street, city, state, postalCode, country)
                .filter(Objects::nonNull).map(String::trim).filter(x -> !x.isEmpty())
                .collect(Collectors.joining(", "));
        return s.isEmpty() ? null : s;
    }
}
