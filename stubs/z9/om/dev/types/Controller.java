// Stand-in for the host (z9 access-control server): a controller device, with its KoreLock connection settings.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Controller extends Dev {
    public String host;
    public Integer port;
    public String path;
    public Boolean useSsl;
    public String clientId;
    public String clientSecret;
    public String authorizationCode;
    @Column(length = 8192) public String accessToken;
    @Column(length = 8192) public String refreshToken;

    public Controller() {
        devType = DevType.IO_CONTROLLER;
    }
}
