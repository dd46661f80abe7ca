/*
 * Holds an indoor routing graph as a vertex list and an edge list, both stored by reference
 * exactly as the constructor receives them.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

class GraphData {

    private final List<IndoorVertex> nodes;
    private final List<RouteEdge> edges;

    GraphData(List<IndoorVertex> nodes, List<RouteEdge> edges) {
        this.nodes = nodes;
        this.edges = edges;

    }

    List<RouteEdge> getEdges() {
        return edges;
    }

    List<IndoorVertex> getNodes() {
        return nodes;
    }

}
