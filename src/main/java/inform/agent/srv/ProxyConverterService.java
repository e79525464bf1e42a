/*
 * Converts Visio data between .vsd and .vsdx by sending it to a remote conversion service over an
 * AgentConnection instead of running a local process. Each conversion opens a connection,
 * registers a plain request, streams the input as tagged chunks, signals the end of chunks, waits
 * for the result and closes the connection in every case. The short overloads take host, port and
 * agent from Ini.
 */
package inform.agent.srv;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.mtd.request.ConversionService;
import inform.agent.net.AgentConnection;
import inform.agent.net.ClientProtocol;

import java.io.IOException;

public class ProxyConverterService {

    /**
     * Converts vsd data to vsdx data.
     * @param ssHost long time supported task
     * @param vsd vsd data
     * @return vsdx data
     * @throws IOException
     */
    public static byte[] convertVsdToVsdx(ServerSideHost ssHost, byte[] vsd) throws IOException {
        return convertVsdToVsdx(
                Ini.conversionServiceHost
                , Ini.conversionServicePort
                , Ini.conversionServiceAgent
                , ssHost
                , vsd);
    }
    
    public static byte[] convertVsdToVsdx(String server, int port, String agent, ServerSideHost ssHost, byte[] vsd) throws IOException {
        // A fresh connection is made per call and closed in the finally block, so nothing is
        // shared between conversions.
        AgentConnection connection = new AgentConnection(ClientProtocol.ClientType.Service, ssHost, server, port, agent, "built-in-service-user-name", "built-in-service-user-name", 0);
        try {
            // conversion service request id
            AgentConnection.PlainRequest request = new AgentConnection.PlainRequest(567);
            connection.request(request);

            /**
             * Параметры запроса
             */
            ByteArrayOutputStream requestParams = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(requestParams);

            // request type: vsd -> vsdx
            out.putInt32(1, 1);

            // The type tag sits in the buffer before the first chunk and so is sent together with
            // it; each later message holds one data chunk, and the last one also carries the empty
            // tag 3.
            int position = 0;
            while (position < vsd.length) {
                position = putChunk(vsd, position, out);
                // end of chunks marker
                if (position >= vsd.length)
                    out.putEmpty(3);

                out.flush();

                connection.sendChunk(requestParams.internalBuffer(), requestParams.size());
                // Clearing the buffer and rebinding the writer makes each sendChunk carry only the
                // data written since the previous send.
                requestParams.reset();
                out.reset(requestParams);

                ssHost.idle();
            }
            // With an empty input the loop body never runs, and this is the only message sent
            // before waiting.
            connection.sendEndOfChunks();

            ssHost.idle();
            // Blocks until the reply arrives; the converted bytes are then taken from the request
            // registered above.
            connection.waitForResult();
            return request.getResult();
        } finally {
            connection.close();
        }
    }
    
    /**
     * Converts vsdx data to vsd data
     * @param ssHost to wait stream data
     * @param vsd vsdx data
     * @return vsd data
     * @throws IOException
     */
    public static byte[] convertVSDXtoVSD(ServerSideHost ssHost, byte[] vsd) throws IOException {
        return convertVSDXtoVSD(
                Ini.conversionServiceHost
                , Ini.conversionServicePort
                , Ini.conversionServiceAgent
                , ssHost
                , vsd);
    }

    public static byte[] convertVSDXtoVSD(String server, int port, String agent, ServerSideHost ssHost, byte[] vsdx) throws IOException {
        AgentConnection connection = new AgentConnection(ClientProtocol.ClientType.Service, ssHost, server, port, agent, "built-in-service-user-name", "built-in-service-user-name", 0);
        try {
            // conversion service request id
            AgentConnection.PlainRequest request = new AgentConnection.PlainRequest(567);
            connection.request(request);

            /**
             * Параметры запроса
             */
            ByteArrayOutputStream requestParams = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(requestParams);

            // request type: vsdx -> vsd
            out.putInt32(1, 2);

            int position = 0;
            while (position < vsdx.length) {
                position = putChunk(vsdx, position, out);
                // end of chunks marker
                if (position >= vsdx.length)
                    out.putEmpty(3);

                out.flush();

                connection.sendChunk(requestParams.internalBuffer(), requestParams.size());
                requestParams.reset();
                out.reset(requestParams);

                ssHost.idle();
            }
            connection.sendEndOfChunks();

            ssHost.idle();
            connection.waitForResult();
            return request.getResult();
        } finally {
            connection.close();
        }
    }

    /**
     * Writes the slice from position up to CHUNK_SIZE bytes as raw tag 2 and returns where the
     * next chunk starts, capped at the array length; e.g. with a chunk size of 4 and 10 bytes the
     * calls return 4, 8 and then 10, which ends the loop.
     */
    private static int putChunk(byte[] data, int position, TaggedWriter out) throws IOException {
        assert position < data.length;
        int nextPosition = position + ConversionService.CHUNK_SIZE;
        if (nextPosition > data.length)
            nextPosition = data.length;

        // data chunk
        out.putRaw(2, data, position, nextPosition - position);

        return nextPosition;
    }

}
