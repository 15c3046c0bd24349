// Stand-in for the Baidu map SDK (a map search service): the result of a suggestion search; the app's
// listeners only receive it, so it carries nothing.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
