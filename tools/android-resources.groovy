// Runs at generate-sources (gmavenplus). Maven cannot put an AAR on a class path and there is no
// Android Gradle plugin here, so this script does their part for the build:
//  1. unzips every resolved AAR under target/aars and points the artifact at its classes.jar;
//  2. makes the copies of the AARs' resources readable by Debian's aapt (Android 10);
//  3. runs aapt: R classes for the app and every library package, and the resource apk;
//  4. writes com/android/tools/test_config.properties, which Robolectric reads.
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def genDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
// Their R classes are already in src/main/java with the numbers the code was built against.
def keptR = ['androidx.core.remoteviews', 'androidx.coordinatorlayout', 'androidx.credentials.play.services.auth']

def resDirs = []
def packages = [] as LinkedHashSet
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        fixResources(new File(dir, 'res'))
    }
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) ant.jar(destfile: jar) { fileset(dir: dir, includes: 'none') }
    a.file = jar
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    if (pkg && !keptR.contains(pkg)) packages << pkg
}

// aapt v1 knows no framework resources past API 29 and no bare <id> element.
def fixResources(File res) {
    if (!res.isDirectory()) return
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text
            .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replaceAll(/@android:color\/system_[a-z_0-9]+/, '#FF808080')
            .replaceAll(/@android:dimen\/system_app_widget_background_radius/, '16dp')
            .replaceAll(/@android:dimen\/system_app_widget_inner_radius/, '8dp')
            .replaceAll(/\s*android:(clipToOutline|lStar)="[^"]*"/, '')
            .replaceAll(/\s*<item name="android:(clipToOutline|lStar)">[^<]*<\/item>/, '')
            .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        if (fixed != text) f.write(fixed, 'UTF-8')
    }
}

genDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', genDir.path, '-F', apk.path, '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)

def props = new File(target, 'test-classes/com/android/tools/test_config.properties')
props.parentFile.mkdirs()
props.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=ai.tain.reelso\n"
