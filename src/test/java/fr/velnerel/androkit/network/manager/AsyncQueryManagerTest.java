/*
 * Covers two paths of AsyncQueryManager. In the first, a POST goes through an
 * AbstractProcessorQuery subclass to a local echo server, and its status and body must reach a
 * ResultReceiver. In the second, gated queries run under a limit of one task, which checks that
 * only one runs at a time. Waiting queries must then start by priority, then by enqueue time, and
 * a cancelled query must never run.
 */
package fr.velnerel.androkit.network.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.velnerel.androkit.network.manager.model.QueryPriority;
import fr.velnerel.androkit.network.manager.processor.AbstractProcessorQuery;
import fr.velnerel.androkit.network.manager.processor.HttpMethod;
import fr.velnerel.androkit.network.manager.processor.IProcessorQuery;

@RunWith(RobolectricTestRunner.class)
public class AsyncQueryManagerTest {

    /** A library query that hands the status and the body to its receivers. */
    static class EchoQuery extends AbstractProcessorQuery {
        /**
         * Forwards only the method, the URL and the parameters. The other constructor arguments
         * are fixed values for this test.
         */
        EchoQuery(HttpMethod method, Uri action, Bundle params) {
            super(RuntimeEnvironment.getApplication(), 7, method, action, null, params, false, 443, "UTF-8");
        }

        @Override
        protected void processQueryResult(int httpReponseCode, String jsonResponse) {
            // The bundle from buildResultData already carries the HTTP method, which the test
            // checks later. The raw response body is added beside it.
            Bundle data = buildResultData();
            data.putString("body", jsonResponse);
            // Hands the HTTP status and the bundle to every receiver in the query's list.
            populateQueryResult(httpReponseCode, data);
        }

        @Override
        protected void processQueryFailure(Throwable t) {
            // A failure reports -1, so the test's status check of 200 fails instead of waiting.
            populateQueryResult(-1, buildResultData());
        }
    }

    /** A query that records when it runs and waits for a gate. */
    static class GatedQuery implements IProcessorQuery {
        final String name;
        final List<String> log;
        final CountDownLatch gate;
        /**
         * Shared by every GatedQuery of a test: it holds the number of queries inside processQuery
         * right now.
         */
        final AtomicInteger running;
        /**
         * The highest value running has reached, which shows whether the limit was ever exceeded.
         */
        final AtomicInteger maxRunning;

        GatedQuery(String name, List<String> log, CountDownLatch gate, AtomicInteger running, AtomicInteger maxRunning) {
            this.name = name;
            this.log = log;
            this.gate = gate;
            this.running = running;
            this.maxRunning = maxRunning;
        }

        @Override
        public void processQuery() {
            // Raises the peak to the new running count if it is higher. Under a limit of one, this
            // stays at 1.
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            // The log's order is the order in which the manager started the queries.
            log.add(name);
            try {
                // Blocks until the test opens the gate, or for at most 5 seconds. All queries
                // share one gate, so once it is open, later queries pass straight through.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            running.decrementAndGet();
        }

        @Override
        public void prepareQuery() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public String getHashQuery() {
            // The name serves as the hash, so manager.cancel with a name reaches the query of that
            // name.
            return name;
        }

        @Override
        public int compareTo(IProcessorQuery another) {
            // Always equal, so any ordering must come from the priority and time given to enqueue,
            // not from the queries.
            return 0;
        }
    }

    @Test
    public void queryReachesTheServerAndItsResultTheReceiver() throws Exception {
        // Port 0 picks a free port, which the query URL reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // Echoes the method, the request URI including any query string, and the decoded body.
            // The assertion can then see exactly where the parameters travelled.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + body.toString(StandardCharsets.UTF_8.name())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Bundle params = new Bundle();
            params.putString("nom", "fourmi rousse é");
            EchoQuery query = new EchoQuery(HttpMethod.POST,
                    Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/echo"), params);
            final CountDownLatch done = new CountDownLatch(1);
            // Arrays let the anonymous receiver store results. The latch's countDown and await
            // make them visible to the test thread.
            final Bundle[] result = new Bundle[1];
            final int[] code = new int[1];
            // With a null handler, a ResultReceiver calls onReceiveResult directly on the sending
            // thread. The result therefore arrives even though the test never runs the main
            // looper.
            query.getListResultReceiver().add(new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    code[0] = resultCode;
                    result[0] = resultData;
                    done.countDown();
                }
            });

            AsyncQueryManager manager = new AsyncQueryManager.Builder(RuntimeEnvironment.getApplication())
                    .setEnableCache(true).setMaxNumberOfCurrentTask(5).build();
            manager.enqueue(query, System.currentTimeMillis(), QueryPriority.NOW, 0L, true);

            // Waits at most 10 seconds, so a lost result fails the test instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(200, code[0]);
            // POST parameters travel in a UTF-8 form body only, not in the URL.
            assertEquals("POST /echo nom=fourmi+rousse+%C3%A9", result[0].getString("body"));
            // The HTTP method comes from the key that buildResultData filled, not from the echoed
            // body.
            assertEquals("POST", result[0].getString(AbstractProcessorQuery.RESULT_DATA_KEY_HTTP_METHOD));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void runsAtMostTheLimitThenByPriorityAndTime() throws Exception {
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        // With a limit of one task, every query after the first must wait until a slot frees.
        AsyncQueryManager manager = new AsyncQueryManager.Builder(null).setMaxNumberOfCurrentTask(1).build();

        // Times are 1, 3, 5, 4 and 6. "first" starts at once and holds the only slot on the gate.
        // By priority and then time, the rest should follow as now-early (NOW, 4), now-late (NOW,
        // 5), then low (LOW, 3), while cancelled never runs.
        manager.enqueue(new GatedQuery("first", log, gate, running, maxRunning), 1, QueryPriority.LOW, 0, false);
        manager.enqueue(new GatedQuery("low", log, gate, running, maxRunning), 3, QueryPriority.LOW, 0, false);
        manager.enqueue(new GatedQuery("now-late", log, gate, running, maxRunning), 5, QueryPriority.NOW, 0, false);
        manager.enqueue(new GatedQuery("now-early", log, gate, running, maxRunning), 4, QueryPriority.NOW, 0, false);
        manager.enqueue(new GatedQuery("cancelled", log, gate, running, maxRunning), 6, QueryPriority.NOW, 0, false);
        // Cancels by the hash, which is the query's name.
        manager.cancel("cancelled", System.currentTimeMillis());
        // An unknown hash and a null one must be ignored without throwing, or the test fails here.
        manager.cancel("unknown", System.currentTimeMillis());
        manager.cancel(null, System.currentTimeMillis());

        // Gives the manager time to start whatever it would. A log of one entry shows the limit
        // held while "first" blocks.
        Thread.sleep(300);
        assertEquals(1, log.size());
        // Opening the gate lets "first" finish, and each later query then runs without blocking.
        gate.countDown();
        long end = System.currentTimeMillis() + 5000;
        while (log.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The extra wait gives the cancelled query time to show up in the log if it were wrongly
        // run, so the equality below would catch it.
        Thread.sleep(200);

        // A peak of one means no two queries ever overlapped.
        assertEquals(1, maxRunning.get());
        assertEquals(List.of("first", "now-early", "now-late", "low"), log);
    }
}
