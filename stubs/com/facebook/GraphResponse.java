// Stand-in for the Facebook SDK's GraphResponse: the answer travels as the JSON object beside it.
package com.facebook;

public class GraphResponse {
}
