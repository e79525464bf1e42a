/*
 * Scans the live client sessions, finds a recommended update for each client's product and
 * version, and sends a notification to clients whose version is lower than that update. Lookups
 * are cached for one run in a map keyed by product folder and client version text, so each
 * distinct key is resolved once unless its entry is removed. An entry is removed when the
 * recommended version's channel does not match the client's product channel. The scheduler calls
 * needRun to decide when run is due, based on a configuration flag and the elapsed period.
 */
package inform.agent.sched;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.CancelRequestException;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.scripts.notify.Notification;
import inform.agent.scripts.notify.Topic;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

public class CheckVersionJob implements Runnable {

  /**
   * One notification per cache key; its text is built lazily on the first send, so the update's
   * change list is read only if some client actually receives it.
   */
  private static class VersionTopic extends Topic {
    final VersionInfo version;
    final VersionInfo currentVersion;
    final File update;
    final Set<InetAddress> sended;

    VersionTopic(VersionInfo version, VersionInfo currentVersion, File update, ProductInfo productInfo) {
      super(2D, true);
      this.version = version;
      this.currentVersion = currentVersion;
      this.update = update;
      // The address set exists only when the product name equals "phx"; otherwise it stays null
      // and every qualifying client is sent the notification.
      sended = "phx".equals(productInfo.name()) ? new HashSet<InetAddress>() : null;
      isSystem = true;
      // A null text marks the notification as not yet built; send checks for it.
      setText(null);
    }

    void send(Client client) throws IOException, InformException {
      if (sended != null) {
        final InetAddress address = client.getSession().socketAddress().getAddress();
        // add returns false for an address already recorded, so a second session from the same
        // host gets nothing from this topic.
        if (!sended.add(address))
          return;
      }
      if (getText() == null) {
        setText("Новая версия клиента " + version.toString());
        setIcon(9061D);
        setAlertIcon(9060D);
        final Notification notification = createNotification(version.toString());
        notification.setText("Рекомендуется завершить работу с клиентом и обновить ПО");
        try {
          String changes = ClientUpdateInfo.getChanges(update, currentVersion);
          if (changes != null)
            notification.setText(notification.getText() + "\n\nСписок изменений:\n" + changes);
        }
        catch (Throwable e) {
          Core.logger.warn("cannot fetch update changes", e);
        }
        notification.setIcon(9061D);
      }
      final byte[] content = getContent();
      AlertingEngine.sendNotificationToClient(client, content, content.length);
    }
  }

  /**
   * Converts the configured minutes to milliseconds once, at construction: for example 30 minutes
   * gives 30 * 60 * 1000 = 1,800,000 ms.
   */
  public final int CHECK_INTERVAL = Ini.NewVersionNotifyPeriod * 60 * 1000;

  public boolean needRun(long period) {
    // The period must strictly exceed the interval, so a period equal to it does not trigger a
    // run.
    return !Ini.NoUpdateClientInfo && period > CHECK_INTERVAL;
  }

  public Future<?> future = null;
  public long lastRun = System.currentTimeMillis();

  @Override
  public void run() {

    final HashMap<String, VersionTopic> versionInfo = new HashMap<String, VersionTopic>();
    final Collection<Client> clients = ClientSession.getClients();
    // One instance is reused as scratch for every client; each topic keeps its own copy, and the
    // scratch is cleared before each lookup.
    final VersionInfo version = new VersionInfo();

    for (Client client : clients) {
      if (!client.isLive())
        continue;

      VersionInfo clientVersionInfo = client.getVersion();
      ProductInfo clientProductInfo = client.getProduct();
      // Clients that share a product folder and version text share one topic and one update
      // lookup.
      final String versionKey = clientProductInfo.folder() + ':' + clientVersionInfo.toString();
      VersionTopic topic = versionInfo.get(versionKey);

      try {
        if (topic == null) {
          version.clear();
          // Fills the scratch version with the recommendation; a null result caches nothing, so
          // the next client with the same key repeats the lookup.
          File update = ClientUpdateInfo.getRecommendedVersion(clientVersionInfo, version, clientProductInfo);
          if (update != null) {
            final VersionInfo recommended = new VersionInfo();
            // Copied because the scratch instance is overwritten for later clients.
            recommended.assign(version);
            topic = new VersionTopic(recommended, clientVersionInfo, update, clientProductInfo);
            versionInfo.put(versionKey, topic);
          }
        }

        if (topic == null)
          continue;

        // On a channel mismatch the cached topic is dropped, so the next client with this key
        // triggers a fresh lookup.
        if (Strings.equalsEmpty(topic.version.getChannel(), clientProductInfo.channel())) {
          version.assign(topic.version);
          // Only clients strictly older than the recommended version are notified.
          if (clientVersionInfo.lessThen(version))
            topic.send(client);
        }
        else {
          versionInfo.remove(versionKey);
        }
      }
      catch (CancelRequestException e) {
        throw e;
      }
      catch (Throwable e) {
        Core.logger.error(null, e);
      }
    }
  }

}
