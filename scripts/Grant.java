import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Writes a group's index grants to ZooKeeper, in the form PermissionMappingCache reads: the znode
 * /&lt;muti.cluster.service.name&gt;/author/role/&lt;group&gt; holds, for each grant, the index name's
 * length (4 bytes, big-endian), its UTF-8 bytes and one permission byte (DELETE 0, READ 1,
 * WRITE 10, ALL 11). The grants replace the group's earlier ones; with none, the znode is
 * deleted. Every node's cache follows through its ZooKeeper watch. Run it with Java's
 * source-file launcher and ZooKeeper's class path:
 *
 *   java -cp "$SECURED_ZK_CLASSPATH" scripts/Grant.java ZK_HOST SERVICE_NAME GROUP [INDEX:PERMISSION ...]
 *   e.g. java -cp "$SECURED_ZK_CLASSPATH" scripts/Grant.java 127.0.0.1:12181 elasticsearch esothers logs1:1
 */
public class Grant {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Grant ZK_HOST SERVICE_NAME GROUP [INDEX:PERMISSION ...]");
            System.exit(2);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 3; i < args.length; i++) {
            int colon = args[i].lastIndexOf(':');
            byte[] index = args[i].substring(0, colon).getBytes(StandardCharsets.UTF_8);
            out.writeInt(index.length);
            out.write(index);
            out.writeByte(Integer.parseInt(args[i].substring(colon + 1)));
        }
        String path = "/" + args[1] + "/author/role/" + args[2];
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(args[0], 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        try {
            connected.await();
            if (args.length == 3) {
                zk.delete(path, -1);
            } else if (zk.exists(path, false) == null) {
                zk.create(path, bytes.toByteArray(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } else {
                zk.setData(path, bytes.toByteArray(), -1);
            }
            System.out.println(path + ": " + String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length)));
        } catch (KeeperException e) {
            System.err.println(path + ": " + e.getMessage());
            System.exit(1);
        } finally {
            zk.close();
        }
    }
}
