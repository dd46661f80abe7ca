/*
 * Computes shortest paths over a routing graph's directed edges with Dijkstra's algorithm, using
 * edge penalties as costs. setStart must run first: it clears the previous search and fills
 * distances and predecessors for every vertex reachable from the source. findPathTo and
 * findPathToNearest then walk the predecessor map back from a target, so several targets can be
 * queried after one search.
 */
package io.pellatro.mapwizesdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ShortestPathFinder {

    /**
     * Copied from the model, so later changes to the model's edge collection do not affect this
     * finder.
     */
    private final List<GraphEdge> edges;
    private Set<IndoorVertex> settled;
    private Set<IndoorVertex> frontier;
    private Map<IndoorVertex, Double> distances;
    private Map<IndoorVertex, IndoorVertex> cameFrom;


    ShortestPathFinder(RoutingGraph indoorModel) {
        List<IndoorVertex> vertices = new ArrayList<>(indoorModel.vertices);
        edges = new ArrayList<>(indoorModel.edges);
    }

    private void relaxNeighbours(IndoorVertex node) {
        for (IndoorVertex target : neighboursOf(node)) {
            // Unreached vertices count as Integer.MAX_VALUE, so the first edge into one always
            // improves it; frontier is a set, so adding a vertex again is harmless.
            if (getDistance(target) > getDistance(node) + edgeCost(node, target)) {
                distances.put(target, getDistance(node) + edgeCost(node, target));
                cameFrom.put(target, node);
                frontier.add(target);
            }
        }
    }

    void setStart(IndoorVertex source) {
        settled = new HashSet<>();
        frontier = new HashSet<>();
        distances = new HashMap<>();
        cameFrom = new HashMap<>();

        distances.put(source, 0d);
        frontier.add(source);

        // Each round settles the closest frontier vertex; with penalties that are not negative,
        // its distance is then final.
        while (frontier.size() > 0) {
            IndoorVertex node = pickClosest(frontier);
            settled.add(node);
            frontier.remove(node);
            relaxNeighbours(node);
        }
    }

    /**
     * Only called for endpoints found by neighboursOf, so a matching edge exists; with parallel
     * edges, the first in list order gives the cost.
     */
    private double edgeCost(IndoorVertex source, IndoorVertex target) {
        for (GraphEdge edge : edges) {
            if (edge.startNode.equals(source) && edge.endNode.equals(target)) {
                return edge.penalty;
            }
        }
        throw new RuntimeException("Should not happen");
    }

    private List<IndoorVertex> neighboursOf(IndoorVertex node) {
        List<IndoorVertex> neighbours = new ArrayList<>();
        for (GraphEdge edge : edges) {
            if (edge.startNode.equals(node) && !isSettled(edge.endNode)) {
                neighbours.add(edge.endNode);
            }
        }
        return neighbours;
    }

    private IndoorVertex pickClosest(Set<IndoorVertex> candidates) {
        IndoorVertex min = null;
        for (IndoorVertex vertex : candidates) {
            if (min == null || getDistance(vertex) < getDistance(min)) {
                min = vertex;
            }
        }
        return min;
    }

    private boolean isSettled(IndoorVertex vertex) {
        return settled.contains(vertex);
    }

    private double getDistance(IndoorVertex vertex) {
        Double dist = distances.get(vertex);
        return dist == null ? Integer.MAX_VALUE : dist;
    }

    LinkedList<IndoorVertex> findPathTo(IndoorVertex target) {
        LinkedList<IndoorVertex> path = new LinkedList<>();

        // A target with no predecessor, either the source itself or a vertex never reached, yields
        // null.
        if (cameFrom.get(target) == null) {
            return null;
        }

        // Stores on each vertex the remaining cost to the target: with distances source 0, A 3 and
        // target 5, the target gets 0, A gets 2 and the source gets 5.
        double total = distances.get(target);
        double currentGap = total - distances.get(target);
        target.setTimeToEnd(currentGap);

        path.add(target);
        while (cameFrom.get(target) != null) {
            target = cameFrom.get(target);
            currentGap = total - distances.get(target);
            target.setTimeToEnd(currentGap);
            path.add(target);
        }
        // The walk collected the target first, so reversing puts the source at the head.
        Collections.reverse(path);

        return path;
    }

    LinkedList<IndoorVertex> findPathToNearest(List<IndoorVertex> vertices) {
        // Needs a non-empty list; ties keep the earlier vertex.
        IndoorVertex nearest = vertices.get(0);
        for (IndoorVertex vertex : vertices) {
            if (distances.get(nearest) > distances.get(vertex)) {
                nearest = vertex;
            }
        }
        return findPathTo(nearest);
    }
}
