// Stand-in for Play services' task source: a its task.
package i1

import com.google.android.gms.tasks.Task

class j_2 {
    val a = Task<String>()
}
