package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ExploreIT {
    @Test
    void explore() throws Exception {
        try (TestClient client = TestClient.admin()) {
            TaggedReader r = client.request(526, 0, w -> { w.putInt32(1, 11); w.putString(2, "Привет"); w.putString(3, "PNG"); w.putInt32(4, 200); w.putInt32(5, 200); });
            while (r.next()) { System.out.println("bc tag " + r.getCurrentTag() + " " + r.getCurrentTagSize()); if (r.getCurrentTag() == 6) Files.write(Path.of("/tmp/qr.png"), r.getRaw()); else r.skip(); }
            r = client.request(526, 0, w -> { w.putInt32(1, 4); w.putString(2, "12345678"); w.putString(3, "PNG"); w.putInt32(4, 300); w.putInt32(5, 120); w.putEmpty(8); });
            while (r.next()) { System.out.println("bc tag " + r.getCurrentTag() + " " + r.getCurrentTagSize()); if (r.getCurrentTag() == 6) Files.write(Path.of("/tmp/c128.png"), r.getRaw()); else r.skip(); }
            r = client.request(555, 0, w -> { w.putAnsi(1, "молоко"); w.putAnsi(1, "малако"); w.putAnsi(1, "Москва"); });
            while (r.next()) System.out.println("spell " + r.getCurrentTag() + " " + (r.getCurrentTag() == 1 ? r.getAnsi() : "" + r.getBoolean()));
            r = client.request(556, 0, w -> { w.putAnsi(1, "малако"); w.putAnsi(1, "фывапролдж"); });
            while (r.next()) System.out.println("suggest " + r.getCurrentTag() + " " + (r.getCurrentTag() == 3 ? "" : r.getAnsi()));
            System.out.println("85: " + java.util.Arrays.toString(client.send(85, 0, new byte[0]).get(0)));
            System.out.println("564: " + client.send(564, 0, new byte[0]) + " " + client.requestError);
            System.out.println("dir " + TestAgent.dir);
        }
    }
}
