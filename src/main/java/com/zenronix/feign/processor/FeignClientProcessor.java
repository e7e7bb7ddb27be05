/*
 * Runs as a javac annotation processor: for each class marked with GenerateFeignClient, it writes
 * an empty public interface named after that class plus "Client" in the same package, annotated
 * with Spring Cloud OpenFeign's FeignClient. The compiler calls init first, which loads
 * application.properties into the shared properties field. Each later process round reads the
 * client name, group and version from that field. Problems are reported through the compiler's
 * Messager, so an ERROR fails the build instead of throwing.
 */
package com.zenronix.feign.processor;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import org.springframework.cloud.openfeign.FeignClient;

// 为带@GenerateFeignClient注解的类生成带@FeignClient注解的接口
@SupportedAnnotationTypes("com.zenronix.feign.processor.GenerateFeignClient")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class FeignClientProcessor extends AbstractProcessor {

    /**
     * Filled once in init and read in every round; it stays empty if the resource is missing or
     * unreadable, which makes process report the missing name.
     */
    private Properties properties;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        // 读取配置文件
        properties = new Properties();
        // The lookup goes through the class loader that loaded the processor, so the file must be
        // on the annotation processor path; try-with-resources closes the stream.
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties")) {
            if (input != null) {
                properties.load(input);
            } else {
                // 输出错误信息
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Sorry, unable to find application.properties");
            }
        } catch (IOException ex) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Error loading application.properties: " + ex.getMessage());
        }
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        for (Element element : roundEnv.getElementsAnnotatedWith(GenerateFeignClient.class)) {
            // Returning here ends the whole round, so annotated elements after a rejected one get
            // no interface.
            if (element.getKind() != ElementKind.CLASS) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Only classes can be annotated with @GenerateFeignClient");
                return true;
            }

            String name = properties.getProperty("haotian.service.applicationName");
            processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING, "===name" + name);
            // The properties never change between elements, so a missing name fails the first
            // class reached.
            if (name == null || name.isEmpty()) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Name not found for key: haotian.service.applicationName");
                return true;
            }
            // For example, class OrderService yields OrderServiceClient.
            String className = element.getSimpleName() + "Client"; // 在这里指定您想要的类名
            processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING, "===className" + className);
            String packageName = processingEnv.getElementUtils().getPackageOf(element).getQualifiedName().toString(); // 在这里指定您想要的包名
            processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING, "===packageName" + packageName);


            String group = properties.getProperty("haotian.service.group");
            String version = properties.getProperty("haotian.service.version");
            // With group "api", version "v1", package com.a and class OrderService this gives
            // "api/v1/com.a.OrderService"; a missing group or version is concatenated as the text
            // "null".
            String url = group + "/" + version + "/" + packageName + "." + element.getSimpleName().toString();
            System.out.println("===url" + url);
            // 构建@FeignClient注解
            AnnotationSpec feignAnnotation = AnnotationSpec.builder(FeignClient.class)
                    .addMember("name", "$S", name)
                    .addMember("url", "$S", url)
                    .build();

            // The interface gets only the annotation and the public modifier, no methods.
            TypeSpec.Builder interfaceBuilder = TypeSpec.interfaceBuilder(className)
                    .addAnnotation(feignAnnotation)
                    .addModifiers(Modifier.PUBLIC);


            TypeSpec feignClientInterface = interfaceBuilder.build();
            JavaFile javaFile = JavaFile.builder(packageName, feignClientInterface).build();

            try {
                // A write failure, including the Filer refusing a type already created in this
                // compilation, is reported as a compile error and the loop moves on.
                javaFile.writeTo(processingEnv.getFiler());
            } catch (IOException e) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString());
            }
        }

        // Returning true claims the annotation, so other processors are not offered
        // GenerateFeignClient.
        return true;
    }

    private String getClassPath(TypeElement typeElement) {
        Element enclosingElement = typeElement.getEnclosingElement();
        while (enclosingElement != null && !(enclosingElement instanceof PackageElement)) {
            enclosingElement = enclosingElement.getEnclosingElement();
        }
        return ((PackageElement) enclosingElement).getQualifiedName().toString();
    }
}
