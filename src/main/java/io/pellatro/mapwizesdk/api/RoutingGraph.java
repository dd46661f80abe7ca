/*
 * A mutable container that GraphUtils fills. buildGraph creates it, and connectVertex appends to
 * both lists, so both must accept additions.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * The routing graph: vertices and one-way edges. It keeps the lists passed in without copying them.
 */
class RoutingGraph {

    List<IndoorVertex> vertices ;
    List<GraphEdge> edges;

    public RoutingGraph(List<IndoorVertex> vertices, List<GraphEdge> edges) {
        this.vertices = vertices;
        this.edges = edges;
    }
}
