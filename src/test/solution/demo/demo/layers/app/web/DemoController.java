package demo.layers.app.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DemoController {

	/**
	 * A missing name parameter becomes "web", so /hello answers "demo says hello web".
	 */
	@RequestMapping("/hello")
	@ResponseBody
	public String hello(@RequestParam(value = "name", defaultValue = "web") String name) {
		return "demo says hello " + name;
	}
}
