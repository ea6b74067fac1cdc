// Stands in for gradle: applies dir args[0]'s build.gradle, runs the named tasks.
def project = org.gradle.testfixtures.ProjectBuilder.builder().withProjectDir(new File(args[0])).build()
project.apply(from: 'build.gradle')
args.drop(1).each { project.tasks.getByName(it).with { task -> task.actions.each { it.execute(task) } } }
System.exit(0)
