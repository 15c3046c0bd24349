// Stand-in for the Baidu map SDK (a map search service): the result of a transit route search; the app's
// listeners only receive it, so it carries nothing.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
