/*
 * A one-way link between two indoor vertices. It holds the penalty that GraphUtils fills with the
 * travel time in seconds, and the average speed that connectVertex reuses when it links a free
 * point to one of its ends.
 */
package io.pellatro.mapwizesdk.api;

class GraphEdge {
    IndoorVertex startNode;
    IndoorVertex endNode;
    double penalty;
    double averageSpeed;

    GraphEdge(IndoorVertex startNode, IndoorVertex endNode, double penalty, double averageSpeed, double duration) {
        this.startNode = startNode;
        this.endNode = endNode;
        this.penalty = penalty;
        this.averageSpeed = averageSpeed;
    }

    /**
     * True only if both endpoints lie on the given level. A null level never matches.
     */
    boolean matches(Double level) {
        return startNode.getFloor().equals(level) && endNode.getFloor().equals(level);
    }
}
